/*
 * Serializable wrapper around a list of filter collections, which starts as an empty list.
 */
package ru.zenrenix.www.Storage.OrderFilter;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Коллекции фильтров старого формата (OrderFilter.dat), читаются только при переносе.
 */
public class UserCollectionOrderFilters implements Serializable {
	public ArrayList<OrderFiltersCollection> listFilters = new ArrayList<OrderFiltersCollection>();
}
