/*
 * Hosts a PinFragment in the card auth content container and closes according to the code reported
 * through PurchaseFlowListener.onResultCode. Codes 23 and 8 finish with RESULT_OK. Code 8 also
 * writes an empty string as the PIN code when the openedFromSettings extra was true. Code 18
 * finishes without setting a result, and other codes only log under DEBUG. Back always finishes
 * with RESULT_CANCELED.
 */
package se.tormevik.stadsbiljetten;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Button;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.fragment.PinFragment;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.model.TicketOrder;

/**
 * Present the card auth activity.
 *
 *
 */
public class TicketPurchaseCardAuthActivity extends
    TabbedActivity implements PurchaseFlowListener {

    private static final boolean DEBUG =
            AppConfig.debug && AppConfig.logEnabled;
    private static String TAG = "TicketPurchaseConfirmActivity";
    /**
     * Read once in onCreate from the openedFromSettings intent extra, and consulted only for
     * result code 8.
     */
    private boolean openedFromSettings;

    private void showPinFragment() {

        FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();

        transaction.replace(
                R.id.ticket_purchase_card_auth_activity_bim_fragment_content,
                PinFragment.newInstance(),
                "CreditcardManagerFragment");

        // onBackPressed finishes the activity directly, so Back never pops this entry.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void finishWithResultOk() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void resetForm() {

    }

    @Override
    public void showError(int resultCode, String title, String text) {

    }

    @Override
    public void setCardDetails(String title, String message) {
    }

    @Override
    public void showSummary(String title, String message, int agreementVersion) {
    }

    @Override
    public void showTicketOffer(TicketOrder ticketOrder) {
    }

    @Override
    public void showMessage(String title, String message) {
    }

    @Override
    public void onResultCode(int resultCode) {
        if (resultCode == 23) {
            finishWithResultOk();
        }
        else if (resultCode == 8) {
            if (openedFromSettings) {
                PreferenceStore.setPinCode(this, "");
            }
            finishWithResultOk();
        }
        else if (resultCode == 18) {
            // No result is set here, so the caller gets Android's default RESULT_CANCELED.
            finish();
        }
        else {
            if (DEBUG) {
                Log.d(TAG, "ERROR ERROR ERROR !!!!!!");
            }
        }
    }

    @Override
    public void setProgressVisible(boolean isBusy) {

    }

    @Override
    public void setButtonEnabled(boolean enabled, Button button) {

    }

    @Override
    public void onBackPressed() {
        // Back cancels the whole flow instead of returning to an earlier fragment.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ticket_purchase_card_auth_activity);

        // A missing extra counts as false.
        openedFromSettings = getIntent().getBooleanExtra("openedFromSettings", false);


        showPinFragment();
    }

}
