/*
 * A city with an id, a name and its map points, copyable through clone.
 */
package ru.zenrenix.www.misc;

import java.util.ArrayList;

public class City {
    public int id;
    public String name;
    public ArrayList<TMDriverClasses.MapPoint> points = new ArrayList<TMDriverClasses.MapPoint>();

    @Override
    public City clone() throws CloneNotSupportedException {
        // The copy gets a new points list that holds the same MapPoint objects.
        City clone = new City();
        clone.id = this.id;
        clone.name = this.name;
        clone.points = new ArrayList<TMDriverClasses.MapPoint>(this.points);
        return clone;
    }
}
