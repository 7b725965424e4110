/*
 * Lists the filter types with fixed numeric codes; these codes are stored in the XML type
 * attribute and compared with OrderFilter.type. value maps a code back to its constant, and
 * toString and getCaptionForSettings give localized captions for display.
 */
package ru.zenrenix.www.Storage.OrderFilter;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

/** Перечисление параметров фильтрации для конретного заказа */
public enum OrderFiltersEnum {
	None(0), // заглушка для пустых значений
	YandexOrders(1),  // заказы Яндекс.Такси
	OECOrders(2),  // заказы УЭК
	OrderDistances(3),
	CountryOrders(4),
	PriorOrders(5), // предварительные заказы
	SourceZones(6),
	SourceParks(7),
	DestZones(8),
	DestParks(9),
	ShowOrdersWithoutCoords(10),
	HideOrdersWithoutCoords(11),
	CityCountryOrdersEnabled(12);
	
	/**
	 * The code written to the saved file; changing it would break collections that were already
	 * saved.
	 */
	private int v;
	OrderFiltersEnum(int v) {
		this.v = v;
	}

	public int getNumber() {
		return this.v;
	}
	
	public static OrderFiltersEnum value(int v) {
    	for (OrderFiltersEnum ofe : OrderFiltersEnum.values())
    		if(ofe.v == v ) return ofe;
    	// Unknown codes become None, so switch statements on the result reach their default
    	// branches.
    	return None;
    }
    
    @Override
    public String toString(){
    	// None has no case here, so its caption stays empty.
    	String result = "";
    	switch (this){
    		case YandexOrders : result = Core.getString(R.string.filter_yandex); break;
    		case OECOrders : result = Core.getString(R.string.filter_oec); break;
    		// The distance caption is formatted with the current distance unit from
    		// Core.getStringMetrOrFeet.
    		case OrderDistances : result = Core.getString(R.string.filter_distance, Core.getStringMetrOrFeet()); break;
    		case CountryOrders : result = Core.getString(R.string.filter_country); break;
    		case PriorOrders :  result = Core.getString(R.string.filter_prior); break;
    		case DestZones : result = Core.getString(R.string.filter_dest_zones); break;
    		case DestParks : result = Core.getString(R.string.filter_dest_parks); break;
    		case SourceZones :  result = Core.getString(R.string.filter_source_zones); break;
    		case SourceParks : result = Core.getString(R.string.filter_source_parks); break;
    		case ShowOrdersWithoutCoords : result = Core.getString(R.string.filter_show_orders_without_coords); break;
    		case HideOrdersWithoutCoords : result = Core.getString(R.string.filter_orders_without_coords); break;
    		case CityCountryOrdersEnabled : result = Core.getString(R.string.filter_city_country); break;
    	}

    	return result;
    }

	public String getCaptionForSettings() {
		// A shared prefix plus a space is combined with a type-specific suffix. Types that are not
		// zone or park lists return an empty value, which discards the prefix.
		String value = Core.getString(R.string.filter_list_caption) + " ";
		
    	switch (this){
			case DestParks : value += Core.getString(R.string.filter_list_dest_parks); break;
			case DestZones : value += Core.getString(R.string.filter_list_dest_zones); break;
			case SourceParks : value += Core.getString(R.string.filter_list_source_parks); break;
			case SourceZones : value += Core.getString(R.string.filter_list_source_zones); break;
			default : value = "";                                 
    	}

		return value;
	}
    
}
