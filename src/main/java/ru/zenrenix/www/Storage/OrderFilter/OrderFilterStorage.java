/*
 * Keeps a process-wide list of filter collections for the driver to choose from, plus the array of
 * filters the server allows. Selection state lives in Preferences: the current index, the last
 * non-zero index, and the login that set it. getCurrentIndex falls back to 0 when a different
 * login is active. setAllowedOrderFilters copies and sorts the allowed array, then calls load.
 * load reads the collections from a private file, first migrating an older serialized file if one
 * exists, and sends the active collection's filters through Network. Every edit (add, remove,
 * replacing default collections) ends in save, which rewrites the whole list as XML.
 */
package ru.zenrenix.www.Storage.OrderFilter;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.CityCountryOrderEnum;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.ui.FilterAct;
import ru.zenrenix.www.ui.FilterListAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class OrderFilterStorage {
	
	private static ArrayList<FiltersCollection> orderFiltersCollections; // Список наборов фильтров
	/**
	 * Stays null until setAllowedOrderFilters runs; isShowOrderFiltersBtn treats null and empty
	 * the same way.
	 */
	private static OrderFilter[] allowedOrderFilters = null;
	
	static {
		// Starts the list with only the "off" entry, so index 0 exists before anything has been
		// loaded.
		orderFiltersCollections = createDefaultFiltersCollections(null);
	}

	public static void setAllowedOrderFilters(OrderFilter[] value) {
		// A null argument gives an empty array rather than null, so later code has an array to
		// sort and loop over.
		allowedOrderFilters = new OrderFilter[value == null ? 0 : value.length];
		
		if (value != null){
			OrderFilter[] r = allowedOrderFilters;
			// Copies the references into the new array, so sorting reorders only this array and
			// not the caller's.
			System.arraycopy(value, 0, r, 0, value.length);
		}
		
		sortAllowedOrder();
		
		// Reloads the collections and resends the active one now that the allowed set has changed.
		load();
	}

	public static void setCurrentIndex(int value) {
		
		// Zero, negative and out-of-range values are all stored as 0 and leave the last index
		// untouched, so onOffOrderFilters can later restore the last real collection.
		if (value <= 0 || value >= orderFiltersCollections.size()){
			value = 0;
		}else{
			Preferences.setValue("lastOrderFiltersCollectionIndex", value);
		}

		// Records which login made the choice, so getCurrentIndex can tell when a different driver
		// is using the app.
		Preferences.setValue("loginDriverSetFilter", Preferences.getLogin());
		Preferences.setValue("orderFiltersCollectionIndex", value);
	}

	public static int getCurrentIndex(){
		String login = Preferences.getString("loginDriverSetFilter", "");
		
		// A selection made under another login is dropped and replaced by the "off" entry.
		if (!login.equals(Preferences.getLogin())){
			setCurrentIndex(0);
		}
		
		int result = Preferences.getInt("orderFiltersCollectionIndex", 0);
		// The stored index can be stale after collections are removed; for example, a stored 5
		// with only 3 collections is reset to 0 and written back.
		if (result <= -1 || orderFiltersCollections == null || result >= orderFiltersCollections.size()){
			result = 0;
			Preferences.setValue("orderFiltersCollectionIndex", result);
		}
		return result;
	}
	
	public static int getLastCurrentIndex(){
		return Preferences.getInt("lastOrderFiltersCollectionIndex", 0);
	}

	/**
	 * Нужно ли показывать кнопку фильтров
	 * @return
	 */
	public static boolean isShowOrderFiltersBtn(){
		return allowedOrderFilters != null && allowedOrderFilters.length > 0;
	}

	/**
	 * Проверка наличия выбранного фильтра
	 * @return
	 */
    public static boolean isOrderFiltersCollectionChecked(){
		// Index 0 is the "off" entry, so only indexes from 1 up count as a selected collection.
		return (getCurrentIndex() > 0 && orderFiltersCollections != null && getCurrentIndex() < orderFiltersCollections.size());
	}

	/**
	 * Активный набор
	 * @return
	 */
	public static FiltersCollection getCurrentOrderFilter(){
		return getOrderFilterCollection(getCurrentIndex());
	}

	/**
	 * Возвращает набор фильтров по индексу
	 * @param index
	 * @return
	 */
	public static FiltersCollection getOrderFilterCollection(int index){
		// Returns null instead of throwing when the index is outside the list.
		return orderFiltersCollections != null && index >= 0 && index < orderFiltersCollections.size() ? orderFiltersCollections.get(index) : null;
	}

	/**
	 * Колличество наборов
	 * @return
	 */
	public static int getOrderFiltersCollectionsCount(){
		return orderFiltersCollections != null ? orderFiltersCollections.size() : 0 ;
	}

	/**
	 * Доступные для редактирования фильтры
	 * @return
	 */
	public static OrderFilter[] getFiltersAllowedList() {
		return allowedOrderFilters;
	}
	
	/**
	 * Номер версии набора фильтров
	 * @return
	 */
	public static int getDefaultOrdersFiltersCollectionsVersion(){
		// Returns -1 when no version has been stored yet.
		return Preferences.getInt("defaultOrdersFiltersCollectionsVersion", -1);
	}

	public static void setDefaultOrdersFiltersCollectionsVersion(int value){
		Preferences.setValue("defaultOrdersFiltersCollectionsVersion", value);
	}

	/**
	 * Замена стандартных наборов фильтров
	 * @param value
	 * @param version
	 */
	public static void setDefaultOrdersFiltersCollections(ArrayList<FiltersCollection> value, int version){
		// Holds the name of the selected default collection so it can be found again among the
		// replacement defaults.
		String oldName = null;
		if (isOrderFiltersCollectionChecked()){
			FiltersCollection ofc = getCurrentOrderFilter();
			if (ofc != null){
				if (ofc.systemType == Enums.CollectionType.Default.getNumber()){
					oldName = ofc.getName();
				} else {
					//Если выбрана активная сделаем сдвиг на удаленное количество стандартных
					int curr = getCurrentIndex();
					int countRemovingDefault = 0;
					for (int i = 0; i < curr; i++){
						if (orderFiltersCollections.get(i).systemType == Enums.CollectionType.Default.getNumber()){
							countRemovingDefault++;
						}
					}
					if (countRemovingDefault > 0){
						setCurrentIndex(curr - countRemovingDefault);
					}
				}
			}
		}
		
		//Удаляем старые стандартные наборы
		for (int i = 0; i < orderFiltersCollections.size(); i++){
			if (orderFiltersCollections.get(i).systemType == Enums.CollectionType.Default.getNumber()){
				orderFiltersCollections.remove(i);
				i--;
			}
		}
		//Добавляем стандартные
		for (FiltersCollection ofc: value){
			// New defaults are added at the end, so the index shift computed above is still
			// correct for user collections.
			orderFiltersCollections.add(ofc);
		}
		
		// Looks up the new default with the same name; if none matches, the selection stays at
		// "off".
		if (oldName != null && oldName.length() > 0){
			setCurrentIndex(0);
			for (int i = 0; i < orderFiltersCollections.size(); i++){
				FiltersCollection ofc = orderFiltersCollections.get(i);
				if (ofc.systemType == Enums.CollectionType.Default.getNumber() && ofc.getName().equals(oldName)){
					setCurrentIndex(i);
					break;
				}
			}
		}
		
		// The version is stored together with the new list, and the possibly changed selection is
		// sent to the server.
		setDefaultOrdersFiltersCollectionsVersion(version);
		save();
		sendCurrentOrderFiltersCollection();
	}
	
	public static boolean isVisibleFilter(int type){
		
		// CountryOrders is hidden when CityCountryOrdersEnabled is among the allowed filters;
		// every other type is always visible.
		if (OrderFiltersEnum.CountryOrders.getNumber() == type){
			for (OrderFilter orderFilter : allowedOrderFilters) {
				
				if (OrderFiltersEnum.CityCountryOrdersEnabled.getNumber() == orderFilter.type) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	public static void onOffOrderFilters(){
		// Toggles between "off" and the last collection that was explicitly chosen, then sends the
		// result.
		setCurrentIndex(isOrderFiltersCollectionChecked() ? 0 : getLastCurrentIndex());
		sendCurrentOrderFiltersCollection();
	}
	
	public static void reCreateDefaultFiltersCollections(){
		orderFiltersCollections = createDefaultFiltersCollections(orderFiltersCollections);
	}
	
	private static ArrayList<FiltersCollection> createDefaultFiltersCollections(ArrayList<FiltersCollection> filtersCollections){
		if (filtersCollections == null) {
			filtersCollections = new ArrayList<FiltersCollection>();
		} 
		//Дабавляем заголовок в наборы фильтров
		if (filtersCollections.size() > 0 && filtersCollections.get(0).isSystem()){
			FiltersCollection value = filtersCollections.get(0); 
			value.setName(Core.getString(R.string.s_off));
			value.systemType = Enums.CollectionType.System.getNumber();
		}else{
			FiltersCollection value = new FiltersCollection(Core.getString(R.string.s_off), Enums.CollectionType.System.getNumber());
			filtersCollections.add(0, value);
		}
		filtersCollections.get(0).systemType = Enums.CollectionType.System.getNumber();
		
		return filtersCollections;
	}
	
	public static void showOrderFilterSettings(int index){
		// Index 0 is the "off" entry and has no settings screen; errors opening the screen are
		// logged, not thrown.
		if (index > 0){
			try {
	    		FilterAct.show(Core.getMainActivity(), index);
	        } catch (Exception exp) {
	            Logger.error(exp);
	        }	
		}
	}
	
	public static void showOrderFiltersCollections(){
		try {
    		FilterListAct.show(Core.getMainActivity());
        } catch (Exception exp) {
            Logger.error(exp);
        }
	}
	
	public static int addOrderFiltersCollection(){
		// A new collection with an empty name is added at the end and saved at once; the returned
		// index points to it.
		orderFiltersCollections.add(new FiltersCollection(""));
		save();
		
		return orderFiltersCollections.size() - 1;
	}
	
	public static void removeOrderFiltersCollection(int index){
		// The selection is adjusted before the removal. Removing the selected collection switches
		// to "off"; removing an earlier one shifts the selection down, for example from current 3
		// to 2 when index 1 is removed.
		if (index == getCurrentIndex()){
			setCurrentIndex(0);
		} else if (index < getCurrentIndex()) {
			setCurrentIndex(getCurrentIndex() - 1);
		}
    	
		orderFiltersCollections.remove(index);
		save();
	}
	
	public static void sendCurrentOrderFiltersCollection() {
		// An empty list is sent when no collection is selected or the server allows no filters.
		if (isOrderFiltersCollectionChecked() && isShowOrderFiltersBtn()) {
			FiltersCollection ofc = getCurrentOrderFilter();
			Network.getInstance().sendOrderFilters(ofc != null ? ofc.filters : new ArrayList<OrderFilter>());
		} else {
			Network.getInstance().sendOrderFilters(new ArrayList<OrderFilter>());
		}
	}
	
	/**
	 * Migrates the older Java-serialized file by copying each stored collection's name and filters
	 * into a new FiltersCollection. Returns true only after a successful migration; a missing file
	 * returns false silently, and any other error is logged and also returns false.
	 */
	public static boolean oldLoad() {
		try {
			ObjectInputStream objectInputStream = new ObjectInputStream(Core.getApplication().openFileInput("OrderFilter.dat"));

			try {
				UserCollectionOrderFilters listFiltersUsers;

				listFiltersUsers = (UserCollectionOrderFilters) objectInputStream.readObject();
				
				ArrayList<FiltersCollection> fs = new ArrayList<FiltersCollection>();
				
				for (OrderFiltersCollection ofc: listFiltersUsers.listFilters){
					FiltersCollection f = new FiltersCollection(ofc.getName());
					f.filters = new ArrayList<OrderFilter>(ofc.filters);
					fs.add(f);
				}
				
				orderFiltersCollections = createDefaultFiltersCollections(fs);
			} finally {
				objectInputStream.close();
			}
			
			// The old file is deleted only after it has been read, and the new format is saved
			// right away, so the migration runs once.
			Core.getApplication().deleteFile("OrderFilter.dat");
			save();
			
			return true;
			
		} catch (FileNotFoundException e) {
			
		} catch (Exception e) {
			Logger.error(e);
		}
		
		return false;
	}
	
	public static void load()
    {
    	// The newer XML file is read only when no migration happened.
    	if (!oldLoad()){
			InputStream inputStream;
			try {
				inputStream = Core.getApplication().openFileInput("OrderFilter1.dat");
			} catch (FileNotFoundException e) {
				// With no saved file, the current list is kept and nothing is sent.
				return;
			}
			
			try {
				Document doc;
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					
					// The whole file is read into memory, and both streams are closed in finally
					// blocks even if parsing fails.
					String data = Utils.convertStreamToString(inputStream);
					data = Utils.XorString(data, "");
					InputStream sReader = new ByteArrayInputStream(data.getBytes());
					try {
						doc = builder.parse(sReader);
					} finally {
						sReader.close();
					}
				} finally {
					inputStream.close();
				}

				if (doc != null){
					
					ArrayList<FiltersCollection> filtersCollections = new ArrayList<FiltersCollection>();
					
					// Each filter element becomes one collection; str2Int is given 0 as the
					// fallback for a missing or invalid systemType.
					NodeList xNodes = doc.getDocumentElement().getElementsByTagName("filter");
					for (int i = 0; i < xNodes.getLength(); i++){
						Element xItem = (Element)xNodes.item(i);
						
						String filterName = xItem.getAttribute("name");
						FiltersCollection currFiltersCollection = new FiltersCollection(filterName);
						currFiltersCollection.systemType = Utils.str2Int(xItem.getAttribute("systemType"), 0);
						NodeList xItems = xItem.getElementsByTagName("item");
						for (int ii = 0; ii < xItems.getLength(); ii++){
							Element xParam = (Element)xItems.item(ii);
							
							boolean use = Boolean.parseBoolean(xParam.getAttribute("use"));
							int desc = Utils.str2Int(xParam.getAttribute("type"), 0);
							
							ArrayList<String> ids = new ArrayList<String>();
							NodeList xValues = xParam.getElementsByTagName("value");
							
							for (int iii = 0; iii < xValues.getLength(); iii++){
								Element xValue = (Element)xValues.item(iii);
								ids.add(xValue.getAttribute("v"));
							}
							
							// The saved use flag and values replace those of the collection's
							// entry for that type, which is obtained through getOrderFilter.
							currFiltersCollection.getOrderFilter(desc).use = use;
							currFiltersCollection.getOrderFilter(desc).values = new ArrayList<String>(ids);
						}
						
						filtersCollections.add(currFiltersCollection);
					}
					
					// The list is replaced only after the whole document has been parsed, so a
					// parse error leaves the previous list in place.
					orderFiltersCollections = createDefaultFiltersCollections(filtersCollections);
				}
			} catch (FileNotFoundException e) {
				
			} catch (Exception e) {
				 Logger.error(e);
			}	
    	}
    	
    	// Sends filters after loading only when a real collection is selected.
    	if (isOrderFiltersCollectionChecked()){   
			sendCurrentOrderFiltersCollection();
    	}
    }
    
    public static void save()
    {
    	// Writes every collection, including the "off" entry, as nested filter, item and value
    	// elements, and replaces the whole file. Errors are logged, not thrown.
    	try {
			StringBuilder sb = new StringBuilder();
			
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><filters>");
			for (FiltersCollection filtersCollection: orderFiltersCollections){
				// Only the collection name goes through textToXml before being placed in the
				// attribute.
				sb.append("<filter name=\"").append(Utils.textToXml(filtersCollection.getName())).append("\"");
				sb.append(" systemType=\"").append(filtersCollection.systemType).append("\" >");
				
				for (OrderFilter orderFilter: filtersCollection.filters){ 
					sb.append("<item use=\"").append(orderFilter.use).append(
							"\" ").append(" type=\"").append(orderFilter.type).append(
							"\" >");
					for (String value : orderFilter.values)
					{
		    			sb.append("<value v=\"").append(value).append("\"/>");
					}
	    			sb.append("</item>");
				}
				sb.append("</filter>");
			}
			sb.append("</filters>");
			Utils.saveDatFile(Core.getApplication(), "OrderFilter1.dat", sb);
    	} 
        catch (Exception e)
        {
    		Logger.error(e);
        }
    }
    
	/**
	 * Builds the checklist for park or zone filters. The first row has id 0 ("no parks" or "no
	 * zone"), followed by one row per park or zone. A row is checked when its id, as text, appears
	 * in defautValue; for example, ["0","7"] checks the first row and the row with id 7. Other
	 * filter types, or a missing park or zone source, give an empty list.
	 */
	public static ArrayList<TMDriverClasses.ListItem> getValuesForSettings(OrderFiltersEnum type, ArrayList<String> defautValue) {

		ArrayList<TMDriverClasses.ListItem> valuesForList = new ArrayList<TMDriverClasses.ListItem>();
		try {
			switch (type) {
				case DestParks:
				case SourceParks:
					if (Core.getParkingList() != null) {
						boolean isSelect = false;
						
						boolean isExistZero = defautValue != null && !defautValue.isEmpty() && defautValue.indexOf(String.valueOf(0)) > -1;
						
						valuesForList.add(new TMDriverClasses.ListItem(0, Core.getString(R.string.s_no_parks), isExistZero));
						
						List<ParkingItem> items = Core.getParkingList();
						for (int i = 0; i < items.size(); i++) {
							if (defautValue != null && !defautValue.isEmpty() && defautValue.indexOf(String.valueOf(items.get(i).id)) > -1) {
								isSelect = true;
							} else {
								isSelect = false;
							}
							valuesForList.add(new TMDriverClasses.ListItem(items.get(i).id, items.get(i).name, isSelect));
						}
					}
					break;
					
					case DestZones:
					case SourceZones:
						if (Core.getTMService() != null && Core.getTMService().getZonesStorage() != null && Core.getTMService().getZonesStorage().getZones() != null) {
							boolean isSelect = false;

							boolean isExistZero = defautValue != null && !defautValue.isEmpty() && defautValue.indexOf(String.valueOf(0)) > -1;
													
							valuesForList.add(new TMDriverClasses.ListItem(0, Core.getString(R.string.s_no_zone), isExistZero));
							
							ArrayList<TMDriverClasses.Zone> items = Core.getTMService().getZonesStorage().getZones();
							
							for (int i = 0; i < items.size(); i++) {
								if (defautValue != null && !defautValue.isEmpty() && defautValue.indexOf(String.valueOf(items.get(i).id)) > -1) {
									isSelect = true;
								} else {
									isSelect = false;
								}
								valuesForList.add(new TMDriverClasses.ListItem(items.get(i).id, items.get(i).name, isSelect));
							}
						}
					break;
		
				default:
					break;
			}
		} catch (Exception exp) {
			Logger.error(exp);
		}
		return valuesForList;
	}
    
	public static ArrayList<TMDriverClasses.ListItem> getValuesForSpinner(int index) {
		// Unknown numbers map to None, which falls to the default branch and yields an empty list.
		OrderFiltersEnum type = OrderFiltersEnum.value(index);
		
		ArrayList<TMDriverClasses.ListItem> valuesList = new ArrayList<TMDriverClasses.ListItem>();
		try {
			switch (type) {
			
			// Only this type has fixed choices: City and Country, each with its number and
			// caption.
			case CityCountryOrdersEnabled:
			    valuesList.add(new TMDriverClasses.ListItem(CityCountryOrderEnum.City.getNumber(), CityCountryOrderEnum.City.toString()));
			    valuesList.add(new TMDriverClasses.ListItem(CityCountryOrderEnum.Country.getNumber(), CityCountryOrderEnum.Country.toString()));
			    break;
	
			default:
				break;
			}
					
		} catch (Exception exp) {
			Logger.error(exp);
		}
		return valuesList;
	}

	public static void sortAllowedOrder() {
		try{
		// Sorts by type number, except that some types borrow the position of a related type.
		// CityCountryOrdersEnabled sorts as CountryOrders (4), and ShowOrdersWithoutCoords and
		// HideOrdersWithoutCoords sort as OrderDistances (3). For example, types 12, 3, 11 get
		// keys 4, 3, 3 and end up as 3, 11, 12, since Arrays.sort on objects is stable.
		Arrays.sort(allowedOrderFilters, new Comparator<OrderFilter>() {
			@Override
			public int compare(OrderFilter lhs, OrderFilter rhs) {
				int ind1 = getNumber(lhs.type);
				int ind2 = getNumber(rhs.type);
				
				return ind1 < ind2 ? -1 : ind1 > ind2 ? 1 : 0;
		    }
			
			private int getNumber(int type) {
				switch (OrderFiltersEnum.value(type)) {
				case CityCountryOrdersEnabled:
					type = OrderFiltersEnum.CountryOrders.getNumber();
					break;
				case ShowOrdersWithoutCoords:
				case HideOrdersWithoutCoords:
					type = OrderFiltersEnum.OrderDistances.getNumber(); 
					break;

				default:
					break;
				}
				
				return type;
			}
		});
		} catch (Exception exp) {
			Logger.error(exp);
		}
	}
}
