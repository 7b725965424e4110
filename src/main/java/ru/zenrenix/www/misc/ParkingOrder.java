/*
 * Parking order: its id and the canGet flag.
 */
package ru.zenrenix.www.misc;

public class ParkingOrder {
    public int id;
    public boolean canGet;
}
