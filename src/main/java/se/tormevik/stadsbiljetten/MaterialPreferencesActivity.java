/*
 * Uses Klarna's PreferencesActivity as is, except that the two-argument onCreate forwards to the
 * one-argument one and back press sets RESULT_CANCELED after the default handling.
 */
package se.tormevik.stadsbiljetten;

import android.app.Activity;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.klarna.ondemand.PreferencesActivity;

public class MaterialPreferencesActivity extends PreferencesActivity {
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
    }
}
