/*
 * Describes one parking spot with its car count and current orders, and builds notification lines
 * about orders a driver can take. Callers pass in a shared StringBuilder and a list. Each
 * configure method appends a line of the form newline, name, colon, count only when matching
 * orders exist, and it adds those orders to the list. The new-orders variant compares a fresh
 * array against the stored orders by id, so it relies on orders still holding the previous
 * snapshot when it runs.
 */
package ru.zenrenix.www.misc;

import java.util.ArrayList;

public class ParkingItem implements Cloneable {
    private static final String NOTIFICATION_FORMAT = "\n%s: %d";

    public int id;
    public String name;
    public int carsCount;
    public ParkingOrder[] orders;

    @Override
    public ParkingItem clone() throws CloneNotSupportedException {
        super.clone();

        ParkingItem newParkingItem = new ParkingItem();

        newParkingItem.id = id;
        newParkingItem.name = name;
        newParkingItem.carsCount = carsCount;
        // The copy shares the same orders array, so changes to its elements are visible through
        // both objects.
        newParkingItem.orders = orders;

        return newParkingItem;
    }

    public boolean isCars() {
        return carsCount > 0;
    }

    public void configureFreeOrdersNotification(StringBuilder sb, ArrayList<ParkingOrder> oldParkingOrders) {
        ArrayList<ParkingOrder> orderCanGetDriverList = getOrdersCanGetDriver();
        if (!orderCanGetDriverList.isEmpty()) {
            sb.append(formatNotification(name, orderCanGetDriverList.size()));
            oldParkingOrders.addAll(orderCanGetDriverList);
        }
    }

    public void configureNewOrdersNotification(StringBuilder sb, ParkingOrder[] newParkingOrders, ArrayList<ParkingOrder> oldParkingOrders) {
        ArrayList<ParkingOrder> orderList = calcNewOrdersCount(newParkingOrders);
        if (!orderList.isEmpty()) {
            sb.append(formatNotification(name, orderList.size()));
            oldParkingOrders.addAll(orderList);
        }
    }

    private String formatNotification(String name1, int count) {
        return String.format(NOTIFICATION_FORMAT, name1, count);
    }

    private ArrayList<ParkingOrder> getOrdersCanGetDriver() {
        ArrayList<ParkingOrder> orderList = new ArrayList<ParkingOrder>();

        for (ParkingOrder order : orders) {
            if (order.canGet) orderList.add(order);
        }

        return orderList;
    }

    /**
     * A fresh order counts as new when it can be taken now and either has no stored order with the
     * same id or its stored match could not be taken. For example, stored {5: no}, fresh {5: yes,
     * 7: yes, 8: no} gives orders 5 and 7.
     */
    private ArrayList<ParkingOrder> calcNewOrdersCount(ParkingOrder[] parkingOrders) {
        ArrayList<ParkingOrder> orderList = new ArrayList<ParkingOrder>();
        for (ParkingOrder order : parkingOrders) {
            boolean isNewParkingOrder = order.canGet;
            if (isNewParkingOrder) {
                for (ParkingOrder oldParkingOrder : orders) {
                    if (order.id == oldParkingOrder.id) {
                        if (oldParkingOrder.canGet) isNewParkingOrder = false;
                        // The first stored order with a matching id settles the decision, and
                        // later duplicates are ignored.
                        break;
                    }
                }
            }
            if (isNewParkingOrder) orderList.add(order);

        }
        return orderList;
    }
}
