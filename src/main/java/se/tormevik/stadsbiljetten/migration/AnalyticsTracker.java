/*
 * Sends Google Analytics event hits for a ticket purchase, a pre-purchase step and a skipped
 * onboarding guide. Each sender sets the tracker's screen name, builds an event whose category,
 * action and label come from string resources, and sends it. All three share one lazily built
 * static tracker. Any failure is printed and swallowed, so analytics can never break the calling
 * flow.
 */
package se.tormevik.stadsbiljetten.migration;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.config.AppConfig;

public class AnalyticsTracker
{

    /**
     * Built on the first getTracker call and then kept for the life of the process, so every send
     * reuses the same instance and its screen-name state.
     */
    private static Tracker tracker;

    public static void sendPurchaseEvent(Context context) {
        try {
            getTracker(context).setScreenName(null);
            getTracker(context).setScreenName("Ticket Purchase");
            getTracker(context).send(new HitBuilders.EventBuilder()
                            .setCategory(context.getString(R.string.analytics_purchase_tickets_category_id))
                            .setAction(context.getString(R.string.analytics_purchase_tickets_action_quick_purchase_id))
                            .setLabel(context.getString(R.string.analytics_purchase_tickets_action_quick_purchase_id))
                            .build()
            );
        } catch (Throwable e) {
            // Catches Throwable, not just Exception, so even errors from resource lookup or
            // tracker creation stay inside this method.
            e.printStackTrace();
        }
    }

    public static void sendPrePurchaseEvent(Context context) {
        try {
            getTracker(context).setScreenName(null);
            getTracker(context).setScreenName("Ticket Purchase");
            getTracker(context).send(new HitBuilders.EventBuilder()
                            .setCategory(context.getString(R.string.analytics_purchase_tickets_category_id))
                            .setAction(context.getString(R.string.analytics_purchase_tickets_action_pre_purchase_id))
                            .setLabel(context.getString(R.string.analytics_purchase_tickets_label_pre_purchase_id))
                            .build()
            );
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void sendOnboardingSkipped(Context context) {
        try {
            getTracker(context).setScreenName(null);
            getTracker(context).setScreenName("Onboarding Guide");
            getTracker(context).send(new HitBuilders.EventBuilder()
                            .setCategory(context.getString(R.string.analytics_onboading_category_id))
                            .setAction(context.getString(R.string.analytics_onboarding_skipped_action_id))
                            .setLabel(context.getString(R.string.analytics_onboarding_skipped_label_id))
                            .build()
            );
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the debug or release tracker configuration from AppConfig.debug only on the first
     * call; since the result is cached, a later change of the flag has no effect.
     */
    private static Tracker getTracker(Context context) {
        if (tracker == null) {
            if (AppConfig.debug) {
                tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.debug_app_tracker);
            } else {
                tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.release_app_tracker);
            }
        }

        return tracker;
    }

}
