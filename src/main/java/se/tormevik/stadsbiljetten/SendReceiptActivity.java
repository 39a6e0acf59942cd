/*
 * Lets the user enter an email address and asks the server to send the receipt for one transaction
 * to it. The transaction id comes from the transaction_id intent extra on first creation, or from
 * saved state after recreation, and is saved again in onSaveInstanceState. A SetEmailFragment
 * holds the address. The send menu item validates the address and has the fragment save it, and
 * sendReceipt sends the request with the stored app id and guid. The outcome goes back to the
 * caller as the activity result.
 */
package se.tormevik.stadsbiljetten;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.InputStream;

import se.tormevik.stadsbiljetten.fragment.SetEmailFragment;
import se.tormevik.stadsbiljetten.dialogs.BimDialogListener;
import se.tormevik.stadsbiljetten.dialogs.BimErrorDialogFragment;
import se.tormevik.stadsbiljetten.migration.KeyboardPaddingHelper;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.model.Transaction;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.network.request.dispatch.ResponseListener;
import se.tormevik.stadsbiljetten.network.request.dispatch.ServerCommunicator;

public class SendReceiptActivity extends TabbedActivity implements SetEmailFragment.SetEmailListener {

    /**
     * Bound in onCreateOptionsMenu and null until the menu exists.
     */
    private MenuItem sendMenuItem = null;
    private String transactionId;
    private View progressLayout;
    private SetEmailFragment emailFragment;

    private void setProgressVisible(final boolean visible) {
        if(progressLayout != null) {
            if(visible) {
                progressLayout.setVisibility(View.VISIBLE);
            }
            else {
                progressLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_email_activity);
   
        // The intent is read only on first creation. After recreation, the id saved in
        // onSaveInstanceState is used instead.
        if(savedInstanceState == null) {
            final Intent intent = getIntent();
            if(intent != null) {
                transactionId =
                        intent.getStringExtra("transaction_id");
            }
        }
        else {
            if(savedInstanceState.containsKey("transaction_id")) {
                transactionId = savedInstanceState.getString("transaction_id");
            }
        }

        emailFragment = new SetEmailFragment();
        Bundle emailBundle = new Bundle();
        // These arguments put the fragment into receipt mode and set its description text.
        emailBundle.putBoolean("isSendReceiptView", true);
        emailBundle.putInt("argument_description_string_resource",
                R.string.send_receipt_email_description);
        emailFragment.setArguments(emailBundle);

        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,
                emailFragment).commit();

        progressLayout = findViewById(R.id.send_receipt_progress_bar_layout);

        setupToolbar(R.string.send_receipt_title);
        
        new KeyboardPaddingHelper(this, findViewById(android.R.id.content)).attachLayoutListener();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super, so the caller sees a cancel when Back closes the screen.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.register_menu, menu);
        // Reuses register_menu's next item as the send action under a new title. hideSendItem sets
        // it invisible for any argument, so it starts hidden.
        sendMenuItem = menu.findItem(R.id.ic_register_next);
        sendMenuItem.setTitle(R.string.set_email_accept_text);
        hideSendItem(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean isHandled;

        if(item == sendMenuItem){
            // The fragment saves the address only if it validates and is not blank after trimming.
            // The click counts as handled either way.
            if (emailFragment.validate()){
                String sessionEmail = emailFragment.getEmail();
                if (sessionEmail != null && !TextUtils.isEmpty(sessionEmail.trim())) {
                    emailFragment.saveEmail();
                }
            }
            isHandled = true;
        }else{
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    public void hideSendItem(boolean hasFocus){
        if (sendMenuItem != null) {
            sendMenuItem.setVisible(false);
        }
    }

    @Override
    public void showDetailFragment(Transaction transaction) {
    }

    public void sendReceipt(){
        String sessionEmail = emailFragment.getEmail();
        // A blank address shows a toast. An address that fails validation is ignored here.
        if (TextUtils.isEmpty(sessionEmail.trim())){
            Toast.makeText(this, getString(R.string.preference_change_email_summary_no_email), Toast.LENGTH_LONG).show();
        }else if (emailFragment.validate()){
            emailFragment.hideKeyboard();

            final String appId = PreferenceStore.getAppId(this);
            final String guid = PreferenceStore.getGuid(this);
            final String email = emailFragment.getEmail();
            final InputStream keystore = getResources().openRawResource(R.raw.keystore);

            setProgressVisible(true);
            // Send stays disabled while the request runs and is re-enabled only on error.
            sendMenuItem.setEnabled(false);

            ServerCommunicator.getInstance().requestSendReceipt(appId, guid, transactionId, email, new ResponseListener() {

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(KeyValueHolder result) {
                    setProgressVisible(false);
                    sendMenuItem.setEnabled(true);
                    BimErrorDialogFragment errorDialog = BimErrorDialogFragment.newInstance(result.getKey(), result.getValue(),
                                    R.string.dialog_default_ok, 0);
                    errorDialog.setListener(new BimDialogListener() {
                        @Override
                        public void onPositive() {
                            // Confirming the error dialog returns result code -5 and closes the
                            // screen.
                            SendReceiptActivity.this.setResult(-5);
                            SendReceiptActivity.this.finish();
                        }
                        @Override
                        public void onNegative() {
                        }
                        @Override
                        public void onDismiss() {

                        }
                    });
                    errorDialog.show(getSupportFragmentManager(), "server error");
                }

                @Override
                public void onSuccess(Object result, Object extra) {
                    setProgressVisible(false);
                    // On success, the address becomes the stored email and is returned as
                    // extraEmail with RESULT_OK.
                    PreferenceStore.setEmail(SendReceiptActivity.this, emailFragment.getEmail());

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("extraEmail", emailFragment.getEmail());
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }, keystore);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the id across recreation; onCreate reads it back from this bundle.
        outState.putString("transaction_id", transactionId);
    }
}
