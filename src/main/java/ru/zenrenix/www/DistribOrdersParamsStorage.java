/*
 * Keeps the driver's order-distribution collections in a static list and the current choice in
 * Preferences, and reports that choice to the server through Network. Server messages supply the
 * allowed parameters (which loads the file and sends the current choice), the default release time
 * and the server's default collections. The UI lists, adds, removes and selects collections by
 * index. createDefaultCollections always rebuilds the first two slots as fixed system entries, so
 * editable collections start at index 2. The current index is tied to the login stored with it,
 * and a different login falls back to the system entry.
 */
package ru.zenrenix.www;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.Storage.OrderFilter.OrderFiltersEnum;
import ru.zenrenix.www.misc.CityCountryOrderEnum;
import ru.zenrenix.www.misc.DistribOrdersParamsMisc.DistribCollection;
import ru.zenrenix.www.misc.DistribOrdersParamsMisc.DistribOrdersParam;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.ui.DistribOrdersParamsAct;
import ru.zenrenix.www.ui.DistribOrdersParamsListAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * Order-distribution collections, kept in Distribs.dat. Index 0 is "off", 1 the system
 * distribution, higher ones the driver's and the server's default collections.
 */
public class DistribOrdersParamsStorage {

	private static final String FILE_NAME = "Distribs.dat";

	/**
	 * When false, getListItems hides the "off" entry.
	 */
	public static boolean canTurnOffDistrib = false;

	/**
	 * Holds only the two system entries until load replaces the list.
	 */
	private static ArrayList<DistribCollection> collections = createDefaultCollections(null);
	/**
	 * Null until the server sends it; sending and the driver-collection checks depend on it.
	 */
	private static DistribOrdersParam[] allowedArray = null;
	/**
	 * Stays -1 until the server sets a value.
	 */
	private static int driverReleaseTimeDefault = -1;

	/** Order-distribution parameters; the numbers are the server's types. */
	public enum DistribOrdersParamsEnum {
		None(0),
		SourceAddressRadius(1),
		SourceTimeLimit(2),
		OECMarket(3),
		YandexMarket(4),
		SourceParks(5),
		SourceZones(6),
		DestParks(7),
		DestZones(8),
		CityCountryOrders(9),
		MarketOrderClass(10),
		DefaultDriverReleaseTime(100); // client only, never sent

		private int v;

		DistribOrdersParamsEnum(int v) {
			this.v = v;
		}

		public int getNumber() {
			return v;
		}

		/**
		 * Unknown numbers map to None instead of failing; for example, value(11) gives None.
		 */
		public static DistribOrdersParamsEnum value(int v) {
			for (DistribOrdersParamsEnum e : values())
				if (e.v == v) return e;
			return None;
		}

		@Override
		public String toString() {
			switch (this) {
				case SourceAddressRadius: return Core.getString(R.string.distrib_yandex_source_address_radius);
				case SourceTimeLimit: return Core.getString(R.string.distrib_yandex_source_time_limit);
				case OECMarket: return Core.getString(R.string.distrib_oec_market);
				case YandexMarket: return Core.getString(R.string.distrib_yandex_market);
				case SourceParks: return Core.getString(R.string.distrib_source_parks);
				case SourceZones: return Core.getString(R.string.distrib_source_zones);
				case DestParks: return Core.getString(R.string.distrib_dest_parks);
				case DestZones: return Core.getString(R.string.distrib_dest_zones);
				case CityCountryOrders: return Core.getString(R.string.distrib_city_country_orders);
				case MarketOrderClass: return Core.getString(R.string.distrib_market_class_order);
				case DefaultDriverReleaseTime: return Core.getString(R.string.distrib_driver_release_time_defaut);
			}
			return "";
		}
	}

	public enum MarketOrderClassEnum {
		None(0),
		Economy(1),
		Comfort(2),
		Business(3);

		private int v;

		MarketOrderClassEnum(int v) {
			this.v = v;
		}

		/**
		 * Unknown numbers map to None, for example value(7).
		 */
		public static MarketOrderClassEnum value(int v) {
			for (MarketOrderClassEnum e : values())
				if (e.v == v) return e;
			return None;
		}

		@Override
		public String toString() {
			switch (this) {
				case Economy: return Core.getString(R.string.distrib_market_order_class_economy);
				case Comfort: return Core.getString(R.string.distrib_market_order_class_comfort);
				case Business: return Core.getString(R.string.distrib_market_order_class_business);
			}
			return super.toString();
		}
	}

	// ============ Server settings ============

	/** Uni 143: the parameters the driver may set; loads the saved collections and sends the current one. */
	public static void setAllowedArray(DistribOrdersParam[] value) {
		allowedArray = value;
		// Order matters: the file is loaded before sending, so the saved current collection is the
		// one reported. Sending is skipped when the array is empty.
		load();
		sendCurrentDistribCollection();
	}

	public static DistribOrdersParam[] getDistribOrdersParamsAllowedList() {
		return allowedArray;
	}

	public static void setDriverReleaseTimeDefault(int value) {
		driverReleaseTimeDefault = value;
	}

	/** Minutes; -1 = from the route, 0 = none. The current collection's setting wins over the server's. */
	public static int getDriverReleaseTime() {
		// Only editable collections (index above 1) can override the server value; "off" and
		// system use it as is. Example: with a server default of 15 and a current collection
		// holding "30", the result is 30. The server default is also passed to str2Int as the
		// fallback.
		DistribCollection current = getCurrentIndex() > 1 ? getCurrentDistribOrdersParams() : null;
		ArrayList<String> values = current != null
				? current.getDistribOrdersParams(DistribOrdersParamsEnum.DefaultDriverReleaseTime.getNumber()).values : null;
		return values != null && !values.isEmpty() ? Utils.str2Int(values.get(0), driverReleaseTimeDefault) : driverReleaseTimeDefault;
	}

	public static int getDefaultDistribCollectionsVersion() {
		return Preferences.getInt("defaultDistribCollectionsVersion", -1);
	}

	/** Uni 163: replaces the server's default collections, keeping the current one where possible. */
	public static void setDefaultDistribCollections(ArrayList<DistribCollection> value, int version) {
		// Captured before any removal, so the same object can be looked up again once the list has
		// changed.
		DistribCollection current = getCurrentDistribOrdersParams();
		// Walks backwards so each removal does not shift the indexes still to be visited.
		for (int i = collections.size() - 1; i >= 0; i--) {
			if (collections.get(i).systemType == Enums.CollectionType.Default.getNumber())
				collections.remove(i);
		}
		collections.addAll(value);

		// First looks for the same object (a system or driver collection that survived). If the
		// current one was a removed default, it matches a new default by name; for example,
		// "Night" was at 3 and the new "Night" is at 4, giving 4. Otherwise it falls back to the
		// system entry.
		int index = collections.indexOf(current);
		for (int i = 0; index < 0 && i < collections.size(); i++) {
			if (collections.get(i).systemType == Enums.CollectionType.Default.getNumber()
					&& current != null && collections.get(i).getName().equals(current.getName()))
				index = i;
		}
		storeCurrentIndex(index < 0 ? 1 : index);

		// Stored so that getDefaultDistribCollectionsVersion reports the version of the
		// collections now held.
		Preferences.setValue("defaultDistribCollectionsVersion", version);
		save();
		sendCurrentDistribCollection();
	}

	// ============ State ============

	public static boolean isCanSetDistrib() {
		// Nothing is sent to the server unless it allowed at least one parameter.
		return allowedArray != null && allowedArray.length > 0;
	}

	/** Driver collections make sense only when some parameter may be edited. */
	public static boolean isCanSetNotSystemDistrib() {
		if (allowedArray != null) {
			for (DistribOrdersParam p : allowedArray) {
				if (p != null && p.use)
					return true;
			}
		}
		return false;
	}

	public static boolean isUseDistribOrdersParams() {
		return getCurrentIndex() > 0;
	}

	public static boolean isUseDefaultDistrib() {
		return getCurrentIndex() == 1;
	}

	public static DistribCollection getCurrentDistribOrdersParams() {
		return collections.get(getCurrentIndex());
	}

	public static List<DistribCollection> getDistribOrdersParamsCollections() {
		return collections;
	}

	public static int getCurrentIndex() {
		// The index belongs to the login that stored it. After a login change it is reset to the
		// system entry, and storeCurrentIndex records the new login.
		if (!Preferences.getString("loginDriverSetDistrib", "").equals(Preferences.getLogin())) {
			storeCurrentIndex(1);
		}
		int result = Preferences.getInt("distribCollectionIndex", 1);
		// Stored values outside the list, for example after the list shrank, are read as 1.
		return result >= 0 && result < collections.size() ? result : 1;
	}

	/** Makes the collection current and tells the server when it changes. */
	public static void setCurrentIndex(int value) {
		// Comparing first avoids a network send when the selection does not change.
		if (value != getCurrentIndex()) {
			storeCurrentIndex(value);
			sendCurrentDistribCollection();
		}
	}

	private static void storeCurrentIndex(int value) {
		// Invalid indexes become 1. "Off" (0) is never saved as the last index, so
		// onOffDistribOrders can restore the previous non-off choice.
		if (value < 0 || value >= collections.size()) {
			value = 1;
		} else if (value > 0) {
			Preferences.setValue("lastDistribCollectionIndex", value);
		}
		Preferences.setValue("loginDriverSetDistrib", Preferences.getLogin());
		Preferences.setValue("distribCollectionIndex", value);
	}

	public static void onOffDistribOrders() {
		// A toggle: any active collection switches to "off", and "off" switches back to the last
		// remembered collection, or to the system entry if none was remembered.
		setCurrentIndex(isUseDistribOrdersParams() ? 0 : Preferences.getInt("lastDistribCollectionIndex", 1));
	}

	/** Off: use false; system: use true; a collection: its allowed parameters, then use true, own true. */
	public static void sendCurrentDistribCollection() {
		if (!isCanSetDistrib()) {
			return;
		}
		int index = getCurrentIndex();
		// Only editable collections send their parameters, filtered to the types in allowedArray.
		// A parameter is added once for each allowed entry of its type.
		if (index > 1) {
			ArrayList<DistribOrdersParam> params = new ArrayList<DistribOrdersParam>();
			for (DistribOrdersParam p : collections.get(index).params) {
				for (DistribOrdersParam allowed : allowedArray) {
					if (allowed != null && allowed.type == p.type)
						params.add(p);
				}
			}
			Network.getInstance().sendDistribOrdersParams(params);
		}
		// The flags come out as (false, false) for index 0, (true, false) for index 1 and (true,
		// true) for index 2 and above.
		Network.getInstance().sendUseDistribOrdersParams(index > 0, index > 1);
	}

	// ============ Collections ============

	public static void reCreateDefaultDistribOrdersCollection() {
		// Rebuilds slots 0 and 1 in place on the existing list, which reapplies their names.
		collections = createDefaultCollections(collections);
	}

	/** Puts "off" at index 0 and the system distribution at 1. */
	private static ArrayList<DistribCollection> createDefaultCollections(ArrayList<DistribCollection> list) {
		if (list == null) {
			list = new ArrayList<DistribCollection>();
		}
		// Makes sure slots 0 and 1 hold System-type entries, inserting a blank one when one is
		// missing, which shifts saved driver collections up. Names are reapplied from string
		// resources on every call.
		for (int i = 0; i < 2; i++) {
			if (list.size() <= i || list.get(i).systemType != Enums.CollectionType.System.getNumber()) {
				list.add(i, new DistribCollection(""));
			}
			list.get(i).systemType = Enums.CollectionType.System.getNumber();
			list.get(i).setName(Core.getString(i == 0 ? R.string.s_off : R.string.s_system));
		}
		return list;
	}

	/** Rows for DistribOrdersParamsListAct; id = collection index. */
	public static ArrayList<TMDriverClasses.ListItem> getListItems() {
		ArrayList<TMDriverClasses.ListItem> items = new ArrayList<TMDriverClasses.ListItem>();
		for (int i = 0; i < collections.size(); i++) {
			// Skips "off" unless it is allowed, and skips driver collections unless some parameter
			// is editable. Ids stay the real list indexes, so gaps can appear.
			if ((i == 0 && !canTurnOffDistrib) || (i > 1 && !isCanSetNotSystemDistrib()))
				continue;
			TMDriverClasses.ListItem item = new TMDriverClasses.ListItem(i, collections.get(i).getName(), i == getCurrentIndex());
			Enums.CollectionType type = Enums.CollectionType.value(collections.get(i).systemType);
			item.highlighted = type.isDefault();
			item.description = type.toString();
			item.tag = type;
			items.add(item);
		}
		return items;
	}

	/**
	 * Returns the index of the new blank-named collection, which is saved at once.
	 */
	public static int addDistribOrdersParamsCollection() {
		collections.add(new DistribCollection(""));
		save();
		return collections.size() - 1;
	}

	public static void removeDistribOrdersCollection(int index) {
		// The system slots 0 and 1 and out-of-range indexes cannot be removed.
		if (index <= 1 || index >= collections.size()) {
			return;
		}
		int current = getCurrentIndex();
		collections.remove(index);
		// Removing the current collection falls back to the system entry and tells the server.
		// Removing an earlier one shifts the stored index down; for example, current 4 with 2
		// removed becomes 3.
		if (index == current) {
			storeCurrentIndex(1);
			sendCurrentDistribCollection();
		} else if (index < current) {
			storeCurrentIndex(current - 1);
		}
		save();
	}

	public static void showDistribSettings(int index) {
		// Only editable collections (index above 1) open a settings screen.
		if (index > 1) {
			try {
				DistribOrdersParamsAct.show(Core.getMainActivity(), index);
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}

	public static void showDistribOrdersParamsCollections() {
		try {
			DistribOrdersParamsListAct.show(Core.getMainActivity());
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/** Choices for a list parameter; enabled = among selected. */
	public static ArrayList<TMDriverClasses.ListItem> getValuesForSettings(DistribOrdersParamsEnum type, ArrayList<String> selected) {
		ArrayList<TMDriverClasses.ListItem> items = new ArrayList<TMDriverClasses.ListItem>();
		// Park and zone lists come from OrderFilterStorage; types not handled below give an empty
		// list.
		switch (type) {
			case SourceParks: return OrderFilterStorage.getValuesForSettings(OrderFiltersEnum.SourceParks, selected);
			case SourceZones: return OrderFilterStorage.getValuesForSettings(OrderFiltersEnum.SourceZones, selected);
			case DestParks: return OrderFilterStorage.getValuesForSettings(OrderFiltersEnum.DestParks, selected);
			case DestZones: return OrderFilterStorage.getValuesForSettings(OrderFiltersEnum.DestZones, selected);
			case CityCountryOrders:
				for (CityCountryOrderEnum e : new CityCountryOrderEnum[]{CityCountryOrderEnum.City, CityCountryOrderEnum.Country}) {
					// Selection is matched on the number written as a string, for example "1".
					items.add(new TMDriverClasses.ListItem(e.getNumber(), e.toString(), selected != null && selected.contains(String.valueOf(e.getNumber()))));
				}
				break;
			case MarketOrderClass:
				for (MarketOrderClassEnum e : MarketOrderClassEnum.values()) {
					// None is not offered as a choice.
					if (e != MarketOrderClassEnum.None)
						items.add(new TMDriverClasses.ListItem(e.v, e.toString(), selected != null && selected.contains(String.valueOf(e.v))));
				}
				break;
		}
		return items;
	}

	// ============ File ============

	public static void save() {
		Utils.saveFileBySerializable(FILE_NAME, collections);
	}

	@SuppressWarnings("unchecked")
	private static void load() {
		// A null result keeps the in-memory list; a loaded list gets its system slots rebuilt.
		ArrayList<DistribCollection> loaded = (ArrayList<DistribCollection>) Utils.loadFileBySerializable(FILE_NAME);
		if (loaded != null) {
			collections = createDefaultCollections(loaded);
		}
	}
}
