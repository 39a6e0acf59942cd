// Stand-in for the Klarna on-demand SDK's PreferencesActivity (com.klarna.ondemand): the payment SDK
// is not served by any registry. A billing stand-in: a plain screen for the user token's payment
// settings that finishes on back.
package com.klarna.ondemand;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

public class PreferencesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TextUtils.isEmpty(getIntent().getStringExtra("userToken"))) {
            throw new IllegalStateException("userToken is missing");
        }
        TextView text = new TextView(this);
        text.setText("Payment settings");
        setContentView(text);
    }
}
