// Stand-in for LatLng (com.google.android.gms.maps.model): play-services-maps is served only at
// 17.0.0, built on AndroidX, which can't share a build with support library 28. A plain position.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
