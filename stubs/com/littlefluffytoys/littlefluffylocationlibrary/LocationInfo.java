// Stand-in for the Little Fluffy location library's LocationInfo
// (com.littlefluffytoys.littlefluffylocationlibrary): the library is not served by any registry.
// The last stored position, read from the library's SharedPreferences; 0 when none is stored yet.
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

public class LocationInfo implements Serializable {

    static final String PREFS_NAME = "com.littlefluffytoys.littlefluffylocationlibrary";
    static final String KEY_LAST_LAT = "lastLat";
    static final String KEY_LAST_LONG = "lastLong";

    public float lastLat;
    public float lastLong;

    public LocationInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        lastLat = prefs.getFloat(KEY_LAST_LAT, 0);
        lastLong = prefs.getFloat(KEY_LAST_LONG, 0);
    }
}
