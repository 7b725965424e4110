/*
 * A serializable named list of OrderFilter entries, read back by OrderFilterStorage.oldLoad when
 * it migrates the older file. A blank name is shown as a localized default, and a new instance
 * holds one unused filter for each enum constant.
 */
package ru.zenrenix.www.Storage.OrderFilter;

import java.io.Serializable;
import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

public class OrderFiltersCollection implements Serializable {
	private String name;
	public ArrayList<OrderFilter> filters;
	
	public String getName() { return name.equals("") ? Core.getString(R.string.filter) : name; }
	public void setName(String v) { name = v; }
	
	public OrderFilter getOrderFilter(int ofe) {
		// Returns the first entry that equals ofe; otherwise it adds an unused filter with that
		// type and returns it, so the caller always gets an entry.
		for (OrderFilter of : filters) {
			if(of.equals(ofe))
				return of;
		}
		filters.add(new OrderFilter(ofe, false));
		return filters.get(filters.size()-1);
	}	
	
	public OrderFiltersCollection(String name) {
		this.name = name;
		
		filters = new ArrayList<OrderFilter>();
		
		// Loop indexes 0 to 12 line up with the enum numbers, because the constants are numbered
		// in declaration order from 0.
		for (int i = 0; i < OrderFiltersEnum.values().length; i++)
			filters.add(new OrderFilter(i, false));
	}
}
