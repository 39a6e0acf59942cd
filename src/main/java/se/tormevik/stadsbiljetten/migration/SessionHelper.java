package se.tormevik.stadsbiljetten.migration;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Ends the web session left by an earlier Klarna page, so registration and payment settings open
 * afresh.
 */
public class SessionHelper
{
    public static void clearSession(Context context)
    {
        // Before API 21 the cookie store must be set up through CookieSyncManager first.
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeSessionCookie();
    }
}
