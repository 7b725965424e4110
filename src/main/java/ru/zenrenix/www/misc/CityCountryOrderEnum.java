/*
 * Order scope codes, with lookup from an integer and localized display names.
 */
package ru.zenrenix.www.misc;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

public enum CityCountryOrderEnum {
    None(0),
    City(1),
    Country(2);

    private int number;

    CityCountryOrderEnum(int _number) {
        number = _number;
    }

    public int getNumber() {
        return number;
    }

    /**
     * Unknown codes map to None rather than null.
     */
    public static CityCountryOrderEnum value(int v) {
        for (CityCountryOrderEnum ccoe : CityCountryOrderEnum.values()) {
            if (ccoe.number == v) {
                return ccoe;
            }
        }
        return CityCountryOrderEnum.None;
    }

    @Override
    public String toString() {
        // None breaks out of the switch and falls back to the constant name "None". City and
        // Country use localized strings.
        switch (value(number)) {
            case None:
                break;
            case City:
                return Core.getString(R.string.order_str_in_city);
            case Country:
                return Core.getString(R.string.order_str_country);
        }
        return super.toString();
    }
}
