// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): play-services-analytics
// is served only in versions whose dependencies don't resolve or need AndroidX. Hits are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
