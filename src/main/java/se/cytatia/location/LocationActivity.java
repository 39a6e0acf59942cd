/*
 * Base activity that, from API 19 on, makes the status bar translucent, tints it and pads the
 * content view below it. It also wraps the location library's alarm-and-listener start and stop
 * behind a flag, so repeated calls are harmless. getLocation reads the last recorded fix and then
 * stops locating, so callers start locating first and read later.
 */
package se.cytatia.location;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.maps.model.LatLng;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class LocationActivity extends AppCompatActivity {

    /**
     * Assigned only by setupStatusBar on API 19 and later, so it stays null on older devices.
     */
    protected SystemBarTintManager tintManager;
    /**
     * True from startLocating until stopLocating or getLocation clears it.
     */
    protected boolean locating;

    protected void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // Translucent status bar
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Enable status bar tint
            tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(
                    getResources().getColor(AppResources.Color.st_green));
            SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
            // The cast truncates the float pixel size, so 56.9 becomes 56.
            int actionBarSize = (int)getResources().getDimension(AppResources.Dimension.actionBarSize);
            // The top padding stacks the action bar height on the status bar inset, for example
            // 168 + 72 = 240 px.
            window.getDecorView()
                    .findViewById(android.R.id.content)
                    .setPadding(0, actionBarSize + config.getPixelInsetTop(
                                    false), config.getPixelInsetRight(),
                            config.getPixelInsetBottom());
        }
    }

    public LatLng getLocation(){
        // stopLocating runs afterwards whether or not a fresh fix has arrived.
        LocationInfo locationInfo = new LocationInfo(this);
        LatLng currentLocation = new LatLng(locationInfo.lastLat,locationInfo.lastLong);
        stopLocating();
        return currentLocation;
    }

    public void startLocating(){
        if(!locating){
            locating = true;
            LocationLibrary.startAlarmAndListener(this);
        }
    }

    public void stopLocating(){
        if(locating){
            locating = false;
            LocationLibrary.stopAlarmAndListener(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupStatusBar();
    }
}
