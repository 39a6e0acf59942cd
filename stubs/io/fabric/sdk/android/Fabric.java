// Stand-in for Fabric (io.fabric.sdk.android): the Fabric SDK is not served by any registry.
// Crash reporting and analytics are not run; starting the kits does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
