/*
 * One tariff parameter: a descriptor, a type number, a default value and a current value, the
 * strings starting empty.
 */
package ru.zenrenix.www.misc;

public class MarketTariffParam {
    // the first letter of сode is Cyrillic in every caller
    public String сode = "";
    public String descr = "";
    public int type; // MarketsStorage.MarketTariffParamType number
    public String defaultValue = "";
    public String value = "";
}
