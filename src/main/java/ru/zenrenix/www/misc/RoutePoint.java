/*
 * Stores a named latitude and longitude for one stop of a route, with checks for missing data.
 */
package ru.zenrenix.www.misc;

import java.io.Serializable;

import org.osmdroid.util.GeoPoint;

public class RoutePoint implements Serializable{
    public double lat;
    public double lon;
    public String name;

    public RoutePoint(double lat, double lon, String name){
        this.lat = lat;
        this.lon = lon;
        this.name = name;
    }

    public RoutePoint(GeoPoint geoPoint, String name){
        this.lat = geoPoint.getLatitude();
        this.lon = geoPoint.getLongitude();
        this.name = name;
    }

    public RoutePoint(){
        this.lat = 0;
        this.lon = 0;
        this.name = "";
    }

    public boolean isEmpty(){
        return name.equals("") || isEmptyCoords();
    }

    /**
     * Either coordinate being exactly 0 counts as missing, so (0, 37.6) is treated as empty.
     */
    public boolean isEmptyCoords(){
        return lat == 0 || lon == 0;
    }

    @Override
    public boolean equals(Object o){
        RoutePoint point =  (RoutePoint)o;
        // Two points are equal only when the name and both coordinates match exactly.
        return point.name.equals(name) && point.lat == lat && point.lon == lon;
    }
}
