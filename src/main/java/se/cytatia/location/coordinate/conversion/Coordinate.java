/*
 * Immutable pair of latitude and longitude in decimal degrees, set once in the constructor and
 * read through two getters; CoordinateBuilder returns its results in this form.
 */
package se.cytatia.location.coordinate.conversion;

/**
 * A WGS84 position in decimal degrees.
 */
public class Coordinate {
    private final double latitude;
    private final double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
