// Stand-in for the Little Fluffy location library's PassiveLocationChangedReceiver
// (com.littlefluffytoys.littlefluffylocationlibrary): the library is not served by any registry.
// Receives LocationManager's updates (extra KEY_LOCATION_CHANGED), stores the position and
// broadcasts <prefix>.littlefluffylocationlibrary.LOCATION_CHANGED with the LocationInfo as extra.
// Other intents, such as that broadcast reaching a subclass, are left alone.
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

public class PassiveLocationChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location != null) {
            onLocationChanged(context, location);
        }
    }

    static void onLocationChanged(Context context, Location location) {
        if (LocationLibrary.showDebugOutput) {
            Log.d("LocationLibrary", "Location from " + location.getProvider() + ": " + location.getLatitude() + ", " + location.getLongitude());
        }
        context.getSharedPreferences(LocationInfo.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putFloat(LocationInfo.KEY_LAST_LAT, (float) location.getLatitude())
                .putFloat(LocationInfo.KEY_LAST_LONG, (float) location.getLongitude())
                .commit();
        Intent broadcast = new Intent(LocationLibrary.broadcastPrefix + ".littlefluffylocationlibrary.LOCATION_CHANGED");
        broadcast.putExtra("com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo", new LocationInfo(context));
        context.sendBroadcast(broadcast);
    }
}
