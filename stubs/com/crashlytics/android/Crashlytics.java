// Stand-in for Crashlytics (com.crashlytics.android): the Crashlytics SDK is not served by any
// registry. A kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
