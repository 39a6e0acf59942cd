/*
 * Shows the outcome of a ticket purchase. On creation it restores or looks up the payment
 * transaction id, finds its views and hands the launching intent to
 * TicketPurchaseConfirmPresenter. From then on the presenter drives the screen through the
 * TicketPurchaseConfirmView callbacks implemented here: showing success or a completed-purchase
 * state, toggling the receipt button, opening the active ticket or starting the receipt screen.
 * The receipt screen's result is passed back to the presenter through onActivityResult. Leaving
 * the screen sets result code 100.
 */
package se.tormevik.stadsbiljetten.confirmpurchase;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.SendReceiptActivity;
import se.tormevik.stadsbiljetten.TabbedActivity;
import se.tormevik.stadsbiljetten.TicketActivity;
import se.tormevik.stadsbiljetten.migration.DrawableUtils;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.cytatia.resourceutil.TypefaceUtil;

public class TicketPurchaseConfirmActivity extends TabbedActivity implements TicketPurchaseConfirmView {


    private TextView titleView;
    private TextView infoView;
    private ImageView iconView;
    private Button receiptButton;
    private View progressView;
    private TicketPurchaseConfirmPresenter presenter;
    private String transactionId;


    /**
     * Reads the badge count from preferences. A positive count is shown as text in the tab bar
     * badge; zero or less hides it. It runs again from showSuccess because the presenter raises
     * the stored count before calling it.
     */
    private void updateTicketBadge() {
        int badge = PreferenceStore.getNbrOfBadgeItems(TicketPurchaseConfirmActivity.this);

        TextView ticketBadge = (TextView)this.findViewById(R.id.tabBar).findViewById(R.id.textViewBadge);

        if (badge > 0) {
            ticketBadge.setTypeface(TypefaceUtil.getHeadingTypeface(this));
            ticketBadge.setVisibility(View.VISIBLE);
            ticketBadge.setText(badge + "");
        } else {
            ticketBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {

        // settingsOpened comes from TabbedActivity. When it is true, back only pops the settings
        // fragment instead of leaving the screen.
        if (settingsOpened) {
            settingsOpened = false;
            getSupportFragmentManager().popBackStack();
        } else {
            finishWithResult();
        }
    }

    private void finishWithResult() {
        setResult(100);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ticket_purchase_confirm_activity);

        // A saved id takes priority over preferences because the presenter resets the stored
        // current id once tickets are saved or a purchase fails.
        if (savedInstanceState != null && savedInstanceState.containsKey("transactionId")) {
            transactionId = savedInstanceState.getString("transactionId");
        } else {
            transactionId = PreferenceStore.getCurrentPaymentTransactionId(TicketPurchaseConfirmActivity.this);
        }

        setProgressVisible(true);
        progressView = findViewById(R.id.ticket_purchase_confirm_activity_bim_fragment_progressBarLayout);

        setupToolbar(R.string.ticket_purchase_confirm_title_str);

        setupTabBar(3);

        titleView = (TextView) findViewById(R.id.ticket_purchase_fragment_title);
        iconView = (ImageView) findViewById(R.id.ticket_purchase_confirm_icon);
        infoView = (TextView) findViewById(R.id.ticket_purchase_confirmed_activate_tickets_info_text);

        receiptButton = (Button)findViewById(R.id.ticket_purchase_send_receipt);
        // The listener reads presenter only when clicked, which happens after presenter is
        // assigned below.
        receiptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onReceiptRequested();
            }
        });

        titleView.setTypeface(TypefaceUtil.getHeadingTypeface(this));
        infoView.setTypeface(TypefaceUtil.getBodyTypeface(this));
        receiptButton.setTypeface(TypefaceUtil.getBodyTypeface(this));

        // The presenter is created after the views are found because processIntent may immediately
        // call showCompletedPurchase or setProgressVisible, which use them.
        presenter = new TicketPurchaseConfirmPresenter(this);
        presenter.processIntent(getIntent());

        updateTicketBadge();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finishWithResult();
    }

    @Override
    public void openActiveTicket(int idx, boolean firstActivation) {
        // Opens TicketActivity at the given ticket position with a flag marking a first
        // activation, then plays the open and close animations.
        final Intent ticketIntent = new Intent(TicketPurchaseConfirmActivity.this,
                TicketActivity.class);
        ticketIntent.setAction(this.getString(R.string.start_ticket_activity_active_ticket_action_intent));

        Bundle extra = new Bundle();
        extra.putInt(this.getString(R.string.bundle_curent_ticket_pos_key), idx);
        extra.putBoolean("JustActivatedTicket", firstActivation);
        ticketIntent.putExtras(extra);
        startActivity(ticketIntent);

        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showSuccess(String messageTitle, String messageInfo) {
        findViewById(R.id.success_view).setVisibility(View.VISIBLE);
        iconView.setImageDrawable(DrawableUtils.getTintedSucceededIcon(TicketPurchaseConfirmActivity.this));
        titleView.setText(messageTitle);
        infoView.setText(messageInfo);
        updateTicketBadge();
    }

    @Override
    public void setProgressVisible(boolean isVisible) {
        // The null check covers calls made before progressView is assigned in onCreate.
        if (progressView != null) {
            if (isVisible) {
                progressView.setVisibility(View.VISIBLE);
            } else {
                progressView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showReceiptButton() {
        receiptButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void showCompletedPurchase(String reference, String customerName) {
        // Reuses the success layout for a purchase that did not complete. It shows the failed
        // icon, hides the button row and the receipt button, and uses the reference and customer
        // name as its texts.
        findViewById(R.id.success_view).setVisibility(View.VISIBLE);
        iconView.setImageDrawable(DrawableUtils.getTintedFailedIcon(TicketPurchaseConfirmActivity.this));
        findViewById(R.id.linear_button_row).setVisibility(View.GONE);
        hideReceiptButton();
        titleView.setText(reference);
        infoView.setText(customerName);
    }

    @Override
    public void hideReceiptButton() {
        receiptButton.setVisibility(View.GONE);
    }

    @Override
    public void sendReceipt() {
        final Intent rcptIntent = new Intent(TicketPurchaseConfirmActivity.this, SendReceiptActivity.class);
        rcptIntent.putExtra("transaction_id", transactionId);
        // Request code 10 is the only one the presenter's handleReceiptResult acts on.
        startActivityForResult(rcptIntent, 10);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (presenter != null) {
            presenter.handleReceiptResult(reqCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the id across recreation, since the stored preference may have been reset in the
        // meantime.
        outState.putString("transactionId", transactionId);
    }

}
