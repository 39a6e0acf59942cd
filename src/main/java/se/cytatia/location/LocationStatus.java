/*
 * Reports whether location is on by querying the GPS and network providers, leaving the verdict
 * and a provider mode in static fields that each call overwrites. Only an enabled network provider
 * counts as enabled.
 */
package se.cytatia.location;

import android.content.Context;
import android.location.LocationManager;

public class LocationStatus {
    static boolean locationEnabled;

    static int providerMode;

    static LocationManager locationManager;

    public static boolean isLocationEnabled(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        locationEnabled = false;

        providerMode=0;


        // Both providers on gives true and mode 1; GPS only gives false and 2; network only gives
        // true and 1; both off gives false and 0.
        if (network_enabled && gps_enabled) {
            locationEnabled = true;
            // cell tower and GPS
            providerMode=1;

        } else if (!network_enabled && gps_enabled) {
            // only GPS
            locationEnabled = false;
            providerMode=2;
        } else if (network_enabled && !gps_enabled) {
            // only Cell Tower
            locationEnabled = true;
            providerMode=1;
        }

        return locationEnabled;
    }
}
