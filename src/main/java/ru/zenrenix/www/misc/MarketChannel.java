/*
 * Market channels, each holding its number; mc1331 is 1.
 */
package ru.zenrenix.www.misc;

/**
 * Канал построения заказа (OrderData.marketChannel); 0 - канал не задан.
 */
public enum MarketChannel {
    mc1331(1);

    private int number;

    private MarketChannel(int i) {
        number = i;
    }

    public int getNumber() {
        return number;
    }
}
