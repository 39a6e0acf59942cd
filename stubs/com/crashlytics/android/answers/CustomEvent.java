// Stand-in for Answers' CustomEvent (com.crashlytics.android.answers): the Fabric Answers SDK is not
// served by any registry. Holds an event that Answers drops.
package com.crashlytics.android.answers;

public class CustomEvent {

    public CustomEvent(String eventName) {
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
