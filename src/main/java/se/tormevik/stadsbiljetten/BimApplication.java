/*
 * Runs at each process start, before any activity, and sets up global state: the API base URL, the
 * debug flag, crash reporting, the Facebook SDK, the location library, the stored language and
 * Klarna key, and the default font. AppConfig is filled first, so code that reads it afterwards
 * sees these values.
 */
package se.tormevik.stadsbiljetten;

import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.klarna.ondemand.Context;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import io.fabric.sdk.android.Fabric;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class BimApplication extends MultiDexApplication {

    /**
     * Cached result of isDebugBuild; null means it has not been read yet, and once set it is
     * reused.
     */
    private static Boolean debugFlag = null;

    /**
     * Finds the running package name through the hidden ActivityThread.currentPackageName, then
     * reads DEBUG from that package's BuildConfig; any Throwable on the way, such as a missing
     * class or field, leaves the flag false.
     */
    private static boolean isDebugBuild() {
        if (debugFlag == null) {
            // Reads the DEBUG flag of the running package's BuildConfig via reflection.
            try {
                Class activityThreadClass =
                        Class.forName("android.app.ActivityThread");
                Method currentPackageNameMethod =
                        activityThreadClass.getMethod("currentPackageName");
                String packageName = (String) currentPackageNameMethod.invoke(null, (Object[]) null);
                Class buildConfigClass = Class.forName(packageName + ".BuildConfig");
                Field debugField = buildConfigClass.getField("DEBUG");
                debugField.setAccessible(true);
                debugFlag = debugField.getBoolean(null);
            } catch (Throwable t) {
                String message = t.getMessage();
                if (message != null && message.contains("BuildConfig")) {
                    debugFlag = false;
                } else {
                    debugFlag = false;
                }
            }
        }
        return debugFlag;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A JVM system property with this key overrides the API URL; without it the built-in
        // default is used.
        AppConfig.getInstance().setApiUrl(System.getProperty("stadsbiljetten.api.url", "https://api.ticketing.example/"));

        AppConfig.debug = isDebugBuild();

        // Initialize Crash reporting with Crashlytics.
        Fabric.with(getApplicationContext(), new Crashlytics());

        // Initialize the Facebook SDK.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        
        LocationLibrary.showDebugOutput(true);
        // If initialisation throws UnsupportedOperationException, startup goes on with only a
        // stack trace and fine accuracy is never requested.
        try{
            LocationLibrary.initialiseLibrary(getBaseContext(), "se.tormevik.stadsbiljetten");
            LocationLibrary.useFineAccuracyForRequests(true);
        }
        catch(UnsupportedOperationException e){
            e.printStackTrace();
        }
        
        // Only an empty stored language is seeded, with the device locale's language code such as
        // sv, so a later change of device locale leaves a saved choice alone.
        if (PreferenceStore.getApplicationLanguage(this).length() == 0){
        	PreferenceStore.setApplicationLanguage(this, Locale.getDefault().getLanguage());
        }
        PreferenceStore.setNeedsToRefreshActivity(this, false);

        String klarnaApiKey = PreferenceStore.getKlarnaApiKey(this);
        if (!TextUtils.isEmpty(klarnaApiKey)) {
            Context.setApiKey(klarnaApiKey);
        }

        // Font modifications
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/bosisstdlight.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }
}
