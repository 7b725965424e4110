/*
 * Collects name and value pairs in insertion order and renders them as an ampersand-joined query
 * string. Each part is URL-encoded as UTF-8 unless encoding was turned off at construction. Names
 * and values live in two parallel lists that add always appends to together, which keeps index i
 * of one paired with index i of the other. toString walks both lists into the inner QueryString
 * builder. A null name or value is refused with UnsupportedEncodingException.
 */
package ru.zenrenix.www.misc;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import ru.zenrenix.www.utils.Logger;

public class QueryParams {
	private ArrayList<Object> names;
	private ArrayList<Object> values;
	
	private boolean needEncode;
	
	public QueryParams(boolean needEncode) {
		names = new ArrayList<Object>();
		values = new ArrayList<Object>();
		
		this.needEncode = needEncode;		
	}
	
	/**
	 * Encoding is on by default.
	 */
	public QueryParams() {
		names = new ArrayList<Object>();
		values = new ArrayList<Object>();
		
		needEncode = true;		
	}	
	
	@Override
	public String toString() {
		// If encoding fails, the error is logged and an empty string is returned.
		String result = "";
		
		try {
			QueryString qs = new QueryString();
			for (int i=0; i<names.size();  i++) {
				qs.add(names.get(i), values.get(i), needEncode);
			}
			result = qs.toString();
		} catch (UnsupportedEncodingException e) {
			Logger.error(e);
		}
		
		return result;
	}
	
	public int size() {
		return names.size();
	}
	
	public String getName(int index) throws NullPointerException {
		String result = "";
		
		if (index < names.size()) {
			result = names.get(index).toString();
		} else {
			new NullPointerException("QueryParams: getName: not actual param index > values.size()");
		}
		
		return result;
	}
	
	public QueryParams add(Object name, Object value) throws UnsupportedEncodingException {
		if ((name == null) || (value == null)) {
			throw new UnsupportedEncodingException("QueryParams: add: not actual param");
		}
		names.add(name);
		values.add(value);
		
		return this;
	}

	class QueryString {
		private StringBuilder query = new StringBuilder();

		public QueryString() {
		}

		public QueryString add(Object name, Object value, boolean needEncode) throws UnsupportedEncodingException {
			// A separator is added only when something has already been written. For example,
			// adding a=1 and then b=2 gives a=1&b=2.
			if (!query.toString().trim().equals("")) query.append("&");

			query.append((needEncode) ? URLEncoder.encode(name.toString(), "UTF-8") : name.toString());
			query.append("=");
			query.append((needEncode) ? URLEncoder.encode(value.toString(), "UTF-8") : value.toString());

			return this;
		}

		@Override
		public String toString() {
			return query.toString();
		}
	}
}
