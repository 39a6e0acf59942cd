/*
 * Logs a fixed "Purchased ticket" app event to Facebook through a newly created AppEventsLogger on
 * each call.
 */
package se.tormevik.stadsbiljetten.migration;

import android.content.Context;

public class FacebookEvents
{
    public static void logPurchase(Context context)
    {
        com.facebook.appevents.AppEventsLogger.newLogger(context)
                .logEvent("Purchased ticket");
    }
}
