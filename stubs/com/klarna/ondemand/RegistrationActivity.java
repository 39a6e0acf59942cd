// Stand-in for the Klarna on-demand SDK's RegistrationActivity (com.klarna.ondemand): the payment
// SDK is not served by any registry. A billing stand-in: registration ends unpaid, finishing with
// RESULT_CANCELED and no "userToken" extra, unless a test has called setNextResultToken.
package com.klarna.ondemand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RegistrationActivity extends Activity {

    private static String nextResultToken;

    /**
     * Test hook only: the next registration finishes with RESULT_OK and this user token.
     */
    public static void setNextResultToken(String userToken) {
        nextResultToken = userToken;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (nextResultToken != null) {
            setResult(RESULT_OK, new Intent().putExtra("userToken", nextResultToken));
            nextResultToken = null;
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
