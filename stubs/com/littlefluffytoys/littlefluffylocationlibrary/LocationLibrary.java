// Stand-in for the Little Fluffy location library (com.littlefluffytoys.littlefluffylocationlibrary):
// the library is not served by any registry. A small working replacement that asks
// android.location.LocationManager for updates on the enabled providers; PassiveLocationChangedReceiver
// stores each position and broadcasts <prefix>.littlefluffylocationlibrary.LOCATION_CHANGED.
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

public class LocationLibrary {

    /** Shortest time between two updates of one provider. */
    private static final long UPDATE_INTERVAL_MS = 60 * 1000;

    static String broadcastPrefix;
    static boolean showDebugOutput;
    private static boolean useFineAccuracyForRequests;

    public static void showDebugOutput(boolean showDebugOutput) {
        LocationLibrary.showDebugOutput = showDebugOutput;
    }

    public static void useFineAccuracyForRequests(boolean useFineAccuracyForRequests) {
        LocationLibrary.useFineAccuracyForRequests = useFineAccuracyForRequests;
    }

    /**
     * Throws UnsupportedOperationException when the device has no location service.
     */
    public static void initialiseLibrary(Context context, String broadcastPrefix) {
        if (context.getSystemService(Context.LOCATION_SERVICE) == null) {
            throw new UnsupportedOperationException("No location service on this device");
        }
        LocationLibrary.broadcastPrefix = broadcastPrefix;
    }

    /**
     * Requests updates from each enabled provider (GPS only with fine accuracy) and hands on the
     * newest last known position at once.
     */
    public static void startAlarmAndListener(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        PendingIntent pendingIntent = getPendingIntent(context);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            if (!useFineAccuracyForRequests && LocationManager.GPS_PROVIDER.equals(provider)) {
                continue;
            }
            locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0, pendingIntent);
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                newest = last;
            }
        }
        if (newest != null) {
            PassiveLocationChangedReceiver.onLocationChanged(context, newest);
        }
    }

    public static void stopAlarmAndListener(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(getPendingIntent(context));
    }

    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, PassiveLocationChangedReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
