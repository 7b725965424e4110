/*
 * Serializable containers for order distribution settings: named collections of typed parameters.
 */
package ru.zenrenix.www.misc;

import java.io.Serializable;
import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

public class DistribOrdersParamsMisc {

	/** One order-distribution parameter (type is a DistribOrdersParamsEnum number). */
	public static class DistribOrdersParam implements Serializable {
		public int type;
		public boolean use;
		public ArrayList<String> values = new ArrayList<String>();
	}

	public static class DistribCollection implements Serializable {
		private String name;
		public int systemType;
		public ArrayList<DistribOrdersParam> params = new ArrayList<DistribOrdersParam>();

		public DistribCollection(String name) {
			this.name = name;
		}

		/**
		 * An empty name shows the default distrib string; name must not be null, because equals is
		 * called on it.
		 */
		public String getName() { return name.equals("") ? Core.getString(R.string.distrib) : name; }
		public void setName(String v) { name = v; }

		/** The parameter of this type, created (unused) when absent. */
		public DistribOrdersParam getDistribOrdersParams(int type) {
			for (DistribOrdersParam p : params) {
				if (p.type == type)
					return p;
			}
			// A lookup that finds nothing changes the list: it adds a parameter with use false and
			// no values, so a second call returns that same object.
			DistribOrdersParam p = new DistribOrdersParam();
			p.type = type;
			params.add(p);
			return p;
		}
	}
}
