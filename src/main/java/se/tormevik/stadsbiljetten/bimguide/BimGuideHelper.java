package se.tormevik.stadsbiljetten.bimguide;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Opens the onboarding guide on the first start of the app.
 */
public class BimGuideHelper {

    /**
     * A missing key reads as true, so the guide opens until the flag has been written false once.
     */
    public static void show(Activity activity) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        if (settings.getBoolean("firstStartGuideFlag", true)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("firstStartGuideFlag", false);
            editor.apply();
            activity.startActivity(new Intent(activity, GuidePagerActivity.class));
        }
    }
}
