/*
 * Holds one taxi market's tariff list together with its version number.
 */
package ru.zenrenix.www.misc;

import java.util.ArrayList;

public class TaxiMarketTariffs {
    public int taxiMarketId;
    public int marketTariffsVersion;
    public ArrayList<MarketTariff> marketTariffs = new ArrayList<MarketTariff>();
}
