/*
 * Each time a tab screen resumes, reads the stored Klarna API key and hands it to the Klarna
 * on-demand SDK; an empty or missing key leaves whatever key the SDK already holds.
 */
package se.tormevik.stadsbiljetten.migration;

import android.text.TextUtils;

import com.klarna.ondemand.Context;

import se.tormevik.stadsbiljetten.TabbedActivity;

public class ApiKeyActivity extends TabbedActivity
{
    @Override
    protected void onResume()
    {
        super.onResume();
        checkApiKey();
    }

    protected void checkApiKey()
    {
        String apiKey = PreferenceStore.getKlarnaApiKey(this);
        if (!TextUtils.isEmpty(apiKey))
        {
            Context.setApiKey(apiKey);
        }
    }
}
