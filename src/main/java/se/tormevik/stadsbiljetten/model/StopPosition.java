/*
 * Serializable stop with an id, a name, a geographic position and a distance value, filled through
 * setters.
 */
package se.tormevik.stadsbiljetten.model;

import java.io.Serializable;

import se.cytatia.location.coordinate.conversion.Coordinate;
import se.cytatia.location.coordinate.conversion.CoordinateBuilder;

public class StopPosition implements Serializable {
    private int stopId;
    private String stopName;
    private double latitude;
    private double longitude;
    private float distance;

    public int getStopId() {
        return stopId;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setStopId(int stopId) {
        this.stopId = stopId;
    }

    /**
     * Converts the integer x and y through the conversion library's CoordinateBuilder and keeps
     * only the resulting latitude and longitude. x and y themselves are not stored.
     */
    public void setCoordinates(int x, int y) {
        Coordinate coordinate = new CoordinateBuilder(x,y).build();
        latitude = coordinate.getLatitude();
        longitude = coordinate.getLongitude();
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    public String getStopName() {
        return stopName;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Truncates the float toward zero, e.g. 152.7 becomes 152.
     */
    public int getDistanceMeters() {
        return (int)distance;
    }
}
