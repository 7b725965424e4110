/*
 * Exposes order and taximeter values to a tariff-selection script and receives the tariff it
 * chooses. Reads are keyed by group name with an empty key. Each value comes from the candidate
 * order in TariffShifts.orderForSelectTariff when one is set, otherwise from the live taximeter
 * data. Booleans are returned through Utils.bool2Int. The only write that has an effect is an
 * integer "TariffId", which is passed to TariffStorage. Float reads always return 0, and float and
 * string writes are ignored.
 */
package ru.zenrenix.www;

import java.util.Calendar;

import ru.zenrenix.www.Storage.Tariff.TariffStorage;
import ru.zenrenix.www.interfaces.IExtReadWriterVM;
import ru.zenrenix.www.utils.Utils;

class TariffShiftExtReadWriter implements IExtReadWriterVM {
	
	@Override
	public float onReadF(String group, String key) {

		// No float group is supported, so every float read yields 0.
		return 0;
	}

	@Override
	public int onReadI(String group, String key) {
		// Stays 0 for an unknown group or a non-empty key.
		int value = 0;
		
		// Only the empty key is handled. A null key throws NullPointerException here, so callers
		// must pass a non-null key.
		if (key.equals("")) {
			
			if (group.equalsIgnoreCase("InCity")) {
				// When city ranges exist, a candidate order always counts as in-city (1), and the
				// live order uses the taximeter's own in-city flag. Without ranges, in-city is
				// derived as the inverse of isCountry.
				if (Core.getTMService().getCityRanges().hasCities()) {
					value = (TariffShifts.orderForSelectTariff == null) ? Utils.bool2Int(Core.getTaximeterData().getInCity()) : Utils.bool2Int(true);
				} else {
					value = (TariffShifts.orderForSelectTariff == null) ? Utils.bool2Int(!Core.getTaximeterData().getOrderData().isCountry) : Utils.bool2Int(!TariffShifts.orderForSelectTariff.isCountry);
				}
			} else
			if (group.equalsIgnoreCase("BackFree")) {
				// The live order reads backFree, while a candidate order reads backWay under the
				// same group name.
				value = (TariffShifts.orderForSelectTariff == null) ? Utils.bool2Int(Core.getTaximeterData().getOrderData().backFree) : Utils.bool2Int(TariffShifts.orderForSelectTariff.backWay);
			} else			
			if (group.equalsIgnoreCase("IsHourly")) {
				value = (TariffShifts.orderForSelectTariff == null) ? Utils.bool2Int(Core.getTaximeterData().getOrderData().isHourly) : Utils.bool2Int(TariffShifts.orderForSelectTariff.isHourly);
			} else	
			if (group.equalsIgnoreCase("IsCountry")) {
				value = (TariffShifts.orderForSelectTariff == null) ? Utils.bool2Int(Core.getTaximeterData().getOrderData().isCountry) : Utils.bool2Int(TariffShifts.orderForSelectTariff.isCountry);
			} else
			if (group.equalsIgnoreCase("IsPrize")) {
				value = (TariffShifts.orderForSelectTariff == null) ? Utils.bool2Int(Core.getTaximeterData().getOrderData().isPrize) : Utils.bool2Int(TariffShifts.orderForSelectTariff.isPrizeOrder);
			} else	
			if (group.equalsIgnoreCase("IsBorder")) {
				value = (TariffShifts.orderForSelectTariff == null) ? Utils.bool2Int(Core.getTaximeterData().getOrderData().isBorder) : Utils.bool2Int(TariffShifts.orderForSelectTariff.isBorderOrder);
			} else			
			if (group.equalsIgnoreCase("IsPrior")) {
				value = (TariffShifts.orderForSelectTariff == null) ? Utils.bool2Int(Core.getTaximeterData().getOrderData().isPrior) : Utils.bool2Int(TariffShifts.orderForSelectTariff.isPrior);
			} else	
			if (group.equalsIgnoreCase("IsPersonal")) {
				value = (TariffShifts.orderForSelectTariff == null) ? Utils.bool2Int(Core.getTaximeterData().getOrderData().isPersonal) : Utils.bool2Int(TariffShifts.orderForSelectTariff.isPersonalOrder);
			} else			
			if (group.equalsIgnoreCase("WaitTime")) {
				// Waiting time exists only for the running order, so a candidate order reports 0
				// seconds.
				value = (TariffShifts.orderForSelectTariff == null) ? (int)Core.getTaximeterData().getWaitTimeSec() : 0;
			} else			
			if (group.equalsIgnoreCase("HasCities")) {
				// Independent of any order; it reflects only whether city ranges are configured.
				value = Utils.bool2Int(Core.getTMService().getCityRanges().hasCities());
			} else		    	
            if (group.equalsIgnoreCase("ClientGroupId")) {
                value = (TariffShifts.orderForSelectTariff == null) ? Core.getTaximeterData().getOrderData().clientGroupId : TariffShifts.orderForSelectTariff.clientGroupId;
            } else
            if (group.equalsIgnoreCase("CreationWay")) {
                // The enum is exposed to the script as its numeric code from getNumber.
                value = (TariffShifts.orderForSelectTariff == null) ? Core.getTaximeterData().getOrderData().creationWay.getNumber() : TariffShifts.orderForSelectTariff.creationWay.getNumber();
            } else         
            if (group.equalsIgnoreCase("Now") || group.equalsIgnoreCase("SourceTime")) {
            	// This branch runs only for a candidate order with a positive sourceTime.
            	if (TariffShifts.orderForSelectTariff != null && (TariffShifts.orderForSelectTariff == null || TariffShifts.orderForSelectTariff.sourceTime > 0)) {
                    int timeOffset = TariffShifts.orderForSelectTariff.sourceTime;
                    value = timeOffset;
            	} else {
            		// серверное время в секундах с учётом часового пояса и летнего времени
            		int offset = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
                    // The offset is in milliseconds and is added before dividing. For example, a
                    // +3 h zone adds 10,800,000 ms, which shifts the result by 10,800 seconds.
                    value = (int)((offset + Core.getServerCurrentTimeMillis())/1000);
            	}
            } 
		}
		
		return value;
	}

	@Override
	public String onReadS(String group, String key) {
		// Unknown groups and non-empty keys read as the empty string.
		String value = "";
		
		if (key.equals("")) {		
			
			if (group.equalsIgnoreCase("CityName") ) {		    	
		    	// A candidate order has no city name available here, so the script sees "".
		    	value = (TariffShifts.orderForSelectTariff == null) ? Core.getTaximeterData().getCityName() : "";
		    } else 
		    if (group.equalsIgnoreCase("ClientGroupName") ) {
		    	value = (TariffShifts.orderForSelectTariff == null) ? Core.getTaximeterData().getOrderData().clientGroupName : TariffShifts.orderForSelectTariff.clientGroupName;
		    } else
            if (group.equalsIgnoreCase("Platform") ) {
            	// Constant, whatever the order.
            	value = "Android";
            } 
		}
		
		return value;
	}

	/**
	 * Float writes from the script are ignored.
	 */
	@Override
	public void onWriteF(String group, String key, float value) {


	}

	@Override
	public void onWriteI(String group, String key, int value) {
		
		if (key.equals("")) {
			if (group.equalsIgnoreCase("TariffId")) {
				// This is how the script's choice takes effect: the written integer is handed to
				// TariffStorage as the shift-selected tariff.
				TariffStorage.setTariffByShift(value);
			} 
		}
		
	}

	@Override
	public void onWriteS(String group, String key, String value) {

	}

}
