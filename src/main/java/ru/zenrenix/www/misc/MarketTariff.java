/*
 * Tariff of a market: id, name, raw exec bytes, its parameter list and a list of City entries,
 * both lists starting empty.
 */
package ru.zenrenix.www.misc;

import java.util.ArrayList;

public class MarketTariff {
    public int id;
    public String name = "";
    public byte[] exec;
    public ArrayList<MarketTariffParam> tariffParams = new ArrayList<MarketTariffParam>();
    public ArrayList<City> cities = new ArrayList<City>();
}
