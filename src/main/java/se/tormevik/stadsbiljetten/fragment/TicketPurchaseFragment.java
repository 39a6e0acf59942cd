/*
 * Lets the user pick and buy tickets in one of two layouts, chosen by a bundle flag. The quick
 * layout has three buttons, and each buys a single ticket of product 0, 1 or 2. The advanced
 * layout has rows of add and remove controls that build a basket, and a buy button that shows the
 * total. A purchase moves through a chain: an optional first-use confirmation dialog, an account
 * check, an optional card-auth or registration activity, a countdown overlay, then a registration
 * request and a ticket-order request. Each server reply arrives in onSuccess, which reads it
 * according to the state field set just before the matching request. Per-type quantities live on
 * the TicketProduct objects, while selectedTickets holds one cloned entry per added ticket;
 * addTicket and removeTicket always change both together.
 */
package se.tormevik.stadsbiljetten.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.klarna.ondemand.Context;
import com.klarna.ondemand.OriginProof;
import com.klarna.ondemand.RegistrationSettings;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import se.tormevik.stadsbiljetten.MaterialRegistrationActivity;
import se.tormevik.stadsbiljetten.PurchaseFlowListener;
import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.TicketPurchaseCardAuthActivity;
import se.tormevik.stadsbiljetten.TicketResources;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.dialogs.BimDialogFragment;
import se.tormevik.stadsbiljetten.dialogs.BimDialogListener;
import se.tormevik.stadsbiljetten.dialogs.BimErrorDialogFragment;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.migration.AnalyticsTracker;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.migration.SessionHelper;
import se.tormevik.stadsbiljetten.model.Basket;
import se.tormevik.stadsbiljetten.model.FareInfo;
import se.tormevik.stadsbiljetten.model.Receipt;
import se.tormevik.stadsbiljetten.model.Size;
import se.tormevik.stadsbiljetten.model.Stop;
import se.tormevik.stadsbiljetten.model.TicketOrder;
import se.tormevik.stadsbiljetten.model.TicketProduct;
import se.tormevik.stadsbiljetten.network.request.dispatch.ResponseListener;
import se.tormevik.stadsbiljetten.network.request.dispatch.ServerCommunicator;
import se.tormevik.stadsbiljetten.service.TransactionIdManager;
import se.cytatia.location.util.DensityUtil;
import se.cytatia.resourceutil.TypefaceUtil;

/**
 * Implements ResponseListener itself, so requestRegistration, requestTicketDetails and
 * requestReceiptData can pass this as their callback; verifyAccount uses its own anonymous
 * listener instead, so its reply skips the state routing in onSuccess.
 */
public class TicketPurchaseFragment extends AnimationFreeFragment implements ResponseListener {

    /**
     * Bundle keys for the Basket given to newInstance and for the mode flag, which isQuickPurchase
     * reads again on every call.
     */
    protected static final String ARG_TICKET_TYPES = "TicketPurchaseFragment-TicketTypesContainer",
            ARG_IS_QUICK_PURCHASE = "TicketPurchaseFragment-isQuickPurchase";

    /**
     * Static, so the last payment reply is kept across fragment instances; it is written only in
     * onSuccess during PAYMENT_IN_PROGRESS_STATE, and its zone is read right away to choose the
     * next listener call.
     */
    private static Stop lastPaymentResult;

    /**
     * Tells onSuccess how to read the result object of the request that is currently outstanding.
     */
    protected enum PurchaseState {
        /**
         * DEFAULT_STATE is the starting value and onSuccess acts on none of its replies;
         * FINISH_STATE is set in onDestroy so that onSuccess and showBuyError ignore anything
         * arriving later.
         */
        DEFAULT_STATE, PAYMENT_IN_PROGRESS_STATE, BUY_TICKET_STATE, REGISTER_ACTIVE_USER, FINISH_STATE
    }

    /**
     * Loaded from the default SharedPreferences in each onResume, defaulting to true; while a flag
     * is true, startPurchase asks for confirmation in a dialog before calling verifyAccount.
     */
    protected boolean isFirstQuickPurchase, isFirstAdvancedPurchase;

    /**
     * Inflated in onCreateView from the quick or the advanced layout; refreshTicketCounts and
     * updateTicketLabels look up child views in it.
     */
    private View rootView;

    private LinearLayout ticketTypeList;

    /**
     * Count labels exist only in the advanced layout; in quick mode they stay null, and
     * refreshTicketCounts is never reached because addTicket and removeTicket skip it there.
     */
    private TextView adultCountView;
    private TextView childCountView;
    private TextView duoFamilyCountView;

    /**
     * Assigned only in the advanced layout, which is why setBuyButtonEnabled returns early in
     * quick mode; it is still handed to purchaseListener.setButtonEnabled in both modes.
     */
    private Button buyButton;

    /**
     * The Basket from the arguments or from setTicketTypes; it supplies the products, the prices
     * for the quick labels and the selected stop sent with the registration request.
     */
    private Basket ticketTypes;

    private PurchaseFlowListener purchaseListener;

    /**
     * The Basket's product list in display order; its indices are the row indices used by
     * addTicket, removeTicket, the quick buttons and quickPurchaseIndex.
     */
    private ArrayList<TicketProduct> availableTicketTypes = null;

    /**
     * Set in startPayment to the stored email when the email switch is on, and to an empty string
     * otherwise; read back through getCustomerId.
     */
    private String customerId;

    /*
     * Keeps the index of the ticket selected in quick purchase mode
     */
    private int quickPurchaseIndex = -1;

    /**
     * Set just before each request whose reply onSuccess has to interpret, because onSuccess casts
     * the reply object by this value.
     */
    private PurchaseState state = PurchaseState.DEFAULT_STATE;

    /**
     * Set when openSelectionStep adds the countdown fragment, and cleared by its cancel callback
     * or by popSelectionStep.
     */
    private boolean isSelectionShowing;

    /**
     * The integer part of the total times 100, set in startPayment and read later by
     * buildOriginProofJson; a 52.0 total becomes 5200.
     */
    private int amountInOre;

    /**
     * One clone per added ticket, in the order added, so its size is the basket count that the add
     * controls cap at 10; an entry whose isActive is true is the ticket priced at 1 in the
     * one-krona campaign.
     */
    private ArrayList<TicketProduct> selectedTickets = new ArrayList<TicketProduct>();
    /**
     * Product id of the type that holds the discounted ticket, or 0 when there is none; sent with
     * the registration request, and calculateTotal needs it to be non-zero before it adds the 1.
     */
    private int discountGroup;
    /**
     * True once addTicket has marked a discounted ticket; while it is set, no further ticket is
     * discounted and every row shows its full price.
     */
    private boolean firstTicketFree;
    /**
     * Set when addTicket reaches 10 selections and cleared by removeTicket at any other count;
     * while set, every rebuilt row shows a grey add icon.
     */
    private boolean maxTicketsReached;


    /**
     * Arguments must be set here, because isQuickPurchase and getTicketTypesArgument read
     * getArguments without a null check.
     */
    public static TicketPurchaseFragment newInstance(Basket ticketTypes, boolean isQuickPurchase) {
        TicketPurchaseFragment fragment = new TicketPurchaseFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TICKET_TYPES, ticketTypes);
        args.putBoolean(ARG_IS_QUICK_PURCHASE, isQuickPurchase);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Closes the countdown and disables the buy control through the listener, then shows an error
     * dialog unless the fragment is finishing; the dialog's OK re-enables the local button and
     * reports a result code to the listener.
     */
    private void showBuyError(final int errorCode, String errorTitle, String errorMessage) {
        try {
            // Runs before the FINISH_STATE check, so the countdown entry is popped even when no
            // dialog follows.
            popSelectionStep();

            purchaseListener.setButtonEnabled(false, buyButton);

            if (state != PurchaseState.FINISH_STATE) {
                final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(errorTitle, errorMessage, R.string.dialog_default_ok, 0);
                dialog.setListener(new BimDialogListener() {
                    @Override
                    public void onPositive() {
                        setBuyButtonEnabled(true);
                        purchaseListener.setButtonEnabled(false, buyButton);
                        dialog.dismiss();

                        // Maps the code that was passed in: a ticket-order reply with quantity 5
                        // reports 22, and any other code reports 21, including the -1 that onError
                        // passes.
                        if (errorCode == 5) {
                            purchaseListener.onResultCode(22);
                        } else {
                            purchaseListener.onResultCode(21);
                        }
                    }

                    @Override
                    public void onNegative() {
                    }

                    @Override
                    public void onDismiss() {
                    }
                });

                // Uses getActivity without a null check; any exception here or above is caught
                // below and printed only when AppConfig.debug is set.
                dialog.show(getActivity().getSupportFragmentManager(), "");
            }
        } catch (Exception e) {
            if (AppConfig.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the token from the registration activity, then reruns verifyAccount after 300 ms on a
     * Handler bound to the calling thread's looper, so the next check finds the token and takes
     * the card-auth or countdown branch.
     */
    private void showMessageAndRetry(String token) {
        PreferenceStore.setKlarnaUserToken(getActivity(), token);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                verifyAccount();
            }
        }, 300);
    }

    /**
     * Writes each product's quantity into one of three count labels chosen by getSelectedId: 1
     * goes to the adult label, 2 to the child label and any other id to the duo/family label.
     * Afterwards it sets the buy button text from the current total.
     */
    private void refreshTicketCounts(boolean added, int index) {
        TextView ticketLabel;

        int ticketAmount;
        View layout = null;

        TicketProduct ticketType;
        String labelText;

        for (int i = 0; i < availableTicketTypes.size(); i++) {
            ticketType = availableTicketTypes.get(i);
            ticketAmount = ticketType.getQuantity();

            if (ticketType.getSelectedId() == 1) {
                ticketLabel = adultCountView;
                layout = rootView.findViewById(R.id.ticket_purchase_number_of_tickets_layout_adult);

            } else if (ticketType.getSelectedId() == 2) {
                ticketLabel = childCountView;
                layout = rootView.findViewById(R.id.ticket_purchase_number_of_tickets_layout_child);

            } else {
                ticketLabel = duoFamilyCountView;
                layout = rootView.findViewById(R.id.ticket_purchase_number_of_tickets_layout_duo_family);
            }
            labelText = String.valueOf(ticketAmount);
            ticketLabel.setText(labelText);

            // Only the row that changed is animated: an add makes it fully opaque, a remove fades
            // it to 0.3 once its count reaches 0, and both pulse it to 105% and back.
            if (i == index) {
                if (added) {
                    layout.setAlpha(1.0f);
                    pulseView(layout, 1.0f, 1.05f);
                } else {
                    if (ticketAmount == 0) {
                        layout.setAlpha(0.3f);
                    }
                    pulseView(layout, 1.0f, 1.05f);
                }
            }
        }

        // The cast drops any fraction of the double total, so 52.0 shows as 52 between the label
        // and the currency string; a total of 0 shows the plain label.
        int ticketPriceTotal = (int) calculateTotal();
        if (ticketPriceTotal > 0) {
            String buyButtonText = getString(R.string.ticket_purchase_buy_ticket_label) + " (" + String.valueOf(ticketPriceTotal) + " " + getString(R.string.swedish_curency) + ")";
            buyButton.setText(buyButtonText);
        } else {
            buyButton.setText(getString(R.string.ticket_purchase_buy_ticket_label));
        }
    }

    /**
     * Rebuilds every row from scratch on each call, one inflated row per product. It returns at
     * once until both the row container and the product list are set, and also when detached, so
     * in quick mode, where ticketTypeList is never assigned, it never builds anything.
     */
    private void populateTicketRows(boolean isEmpty) {
        if (ticketTypeList == null || availableTicketTypes == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        // Clears the old rows so that repeated calls do not stack duplicates.
        if (ticketTypeList.getChildCount() > 0) {
            ticketTypeList.removeAllViews();
        }

        boolean oneKrona = PreferenceStore.isOneKronaCampaign(getActivity());
        TicketProduct ticketType;

        for (int index = 0; index < availableTicketTypes.size(); index++) {
            // Inflated with a null parent, so layout params are set by hand: full width, height 0
            // and weight 1 share the list height equally among the rows.
            View linearLayout = ((LayoutInflater) getActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ticket_purchase_ticket_type_row, null);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
            ticketType = availableTicketTypes.get(index);

            if (ticketType != null) {
                TextView textViewName = (TextView) linearLayout.findViewById(R.id.ticket_purchase_ticket_type);
                TextView textViewPrice = (TextView) linearLayout.findViewById(R.id.textViewPrice);

                float textSize = 19.0f;
                int density = getResources().getDisplayMetrics().densityDpi;

                // Chooses the name size in sp from the screen density: 15 for mdpi, 17 for hdpi
                // and 19 for every other bucket.
                switch (density) {
                    case DisplayMetrics.DENSITY_MEDIUM:
                        textSize = 15.0f;
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        textSize = 17.0f;
                        break;
                    default:
                        break;

                }
                String language = PreferenceStore.getApplicationLanguage(getActivity());
                String name = ticketType.getLocalizedName(language);

                textViewName.setText(name);
                textViewName.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                textViewName.setTypeface(TypefaceUtil.getLabelTypeface(getActivity()));

                String currency = getString(R.string.swedish_curency);
                textViewPrice.setTypeface(TypefaceUtil.getTextTypeface(getActivity()));

                // Shows the real price when a discounted ticket already exists, when the campaign
                // is off, or for type id 3; otherwise it shows 1, which is the ticket addTicket
                // would discount next under the same three conditions.
                if (firstTicketFree || !oneKrona || ticketType.getSelectedId() == 3) {
                    textViewPrice.setText(ticketType.getSelectedPrice() + " " + currency);
                } else {
                    textViewPrice.setText("1" + " " + currency);
                }
                ImageView removeImageView = (ImageView) linearLayout.findViewById(R.id.ticket_purchase_ticket_decrease);
                // The row index is stored as the tag so that each click handler can read it back
                // and pass it to removeTicket or addTicket.
                removeImageView.setTag(index);
                // Enabled while any ticket is selected, even when this row's own count is 0; the
                // icon below is greyed by the row's count instead.
                removeImageView.setEnabled(selectedTickets.size() > 0);
                removeImageView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        int index = (Integer) view.getTag();
                        removeTicket(index);
                    }
                });

                ImageView addImageView = (ImageView) linearLayout.findViewById(R.id.ticket_purchase_ticket_increase);
                addImageView.setTag(index);
                // The limit counts all selected tickets, not tickets of this type: adding stays
                // possible below 10 in total.
                addImageView.setEnabled(getSelectedTicketCount() < 10);
                addImageView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        int index = (Integer) view.getTag();
                        addTicket(index);
                    }
                });

                int count = ticketType.getQuantity();

                // Same view as removeImageView, looked up again to set its icon.
                ImageView removeImageRedView = (ImageView) linearLayout.findViewById(R.id.ticket_purchase_ticket_decrease);

                if (count == 0) {
                    removeImageRedView.setImageResource(R.drawable.purchase_tickets_remove_grey);
                } else {
                    removeImageRedView.setImageResource(R.drawable.purchase_tickets_remove);
                }

                ImageView addImageGreenView = (ImageView) linearLayout.findViewById(R.id.ticket_purchase_ticket_increase);

                // The add icon turns grey when this row holds 10 or when the whole basket has
                // reached 10.
                if (count == 10 || maxTicketsReached) {
                    addImageGreenView.setImageResource(R.drawable.purchase_tickets_add_grey);
                } else {
                    addImageGreenView.setImageResource(R.drawable.purchase_tickets_add);
                }

                ImageView ticketTypeIcon = (ImageView) linearLayout.findViewById(R.id.ticket_purchase_ticket_type_icon);
                ticketTypeIcon.setImageResource(TicketResources.getTravelSmallImage(ticketType.getSelectedId()));

                // Hides the divider after the last row only.
                if (index == availableTicketTypes.size() - 1) {
                    linearLayout.findViewById(R.id.dividerVertical).setVisibility(View.GONE);
                } else {
                    linearLayout.findViewById(R.id.dividerVertical).setVisibility(View.VISIBLE);
                }
            }
            ticketTypeList.addView(linearLayout);

        }

    }

    /**
     * Enabled only when at least one ticket is selected; in quick mode this is a no-op through
     * setBuyButtonEnabled.
     */
    private void updateBuyButtonState(int selectedTicketCount) {
        boolean enabled = selectedTicketCount > 0;
        setBuyButtonEnabled(enabled);
    }

    /**
     * The cast assumes newInstance stored a Basket under this key.
     */
    private Basket getTicketTypesArgument() {
        Bundle arguments = getArguments();
        return (Basket) arguments.getSerializable(ARG_TICKET_TYPES);
    }

    /**
     * Shows progress, then asks the server for the account state. Note that the result object
     * arrives in onSuccess, while onError leads to the error dialog.
     */
    private void verifyAccount() {
        purchaseListener.setProgressVisible(true);
        final String guid = PreferenceStore.getGuid(getActivity());
        String id;
        // The accepted agreement version, turned into text by concatenation for the request.
        id = PreferenceStore.getUserAgreementAcceptedVersion(getActivity()) + "";

        // This anonymous listener handles the FareInfo reply itself, so state is not consulted;
        // errors are still forwarded to this fragment's onError.
        ServerCommunicator.getInstance().requestUpdate(guid, id, new ResponseListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSuccess(Object object, Object arg) {
                purchaseListener.setProgressVisible(false);
                FareInfo fareInfo = (FareInfo) object;

                // Count 0 continues the purchase. A stored user token with a PIN opens card auth
                // with request code 1, and a token without a PIN goes straight to the countdown.
                // With no token, a registered, confirmed and active user starts the receipt
                // request; otherwise card details are set to null. Counts 1 and 2 pass the fare
                // fields to the listener, and other counts do nothing.
                if (fareInfo.getCount() == 0) {
                    String userToken = PreferenceStore.getKlarnaUserToken(getActivity());
                    if (!TextUtils.isEmpty(userToken)) {
                        if (PreferenceStore.isPinCodeSet(getActivity())) {
                            Intent intent = new Intent(getActivity(), TicketPurchaseCardAuthActivity.class);
                            intent.putExtra("openedFromSettings", false);
                            // Request code 1; on RESULT_OK, onActivityResult sets up the basket
                            // and starts payment without the countdown.
                            startActivityForResult(intent, 1);
                        } else {
                            openSelectionStep();
                        }
                    } else {
                        if (PreferenceStore.isApplicationRegisteredAndConfirmed(getActivity()) && !PreferenceStore.isUserDeactivated(getActivity())) {
                            purchaseListener.setProgressVisible(true);
                            String phoneNumber = PreferenceStore.getRegisterPhoneNumber(getActivity());
                            // The state must be set before the request, because onSuccess routes
                            // the Receipt by state.
                            state = PurchaseState.REGISTER_ACTIVE_USER;
                            // The Receipt reply comes back to this fragment's onSuccess; on
                            // receipt number 0 it opens the registration activity with request
                            // code 2.
                            ServerCommunicator.getInstance().requestReceiptData(guid, phoneNumber, TicketPurchaseFragment.this,
                                    getResources().openRawResource(R.raw.keystore));
                        } else {
                            purchaseListener.setCardDetails(null, null);
                        }
                    }

                } else if (fareInfo.getCount() == 1) {
                    purchaseListener.setCardDetails(fareInfo.getName(), fareInfo.getCode());
                } else if (fareInfo.getCount() == 2) {
                    purchaseListener.showSummary(fareInfo.getName(), fareInfo.getCode(), fareInfo.getPrice());
                }
            }

            @Override
            public void onError(KeyValueHolder result) {
                TicketPurchaseFragment.this.onError(result);
            }
        }, getResources().openRawResource(R.raw.keystore));
    }

    /**
     * Goes straight to verifyAccount unless the first-quick-purchase flag is set. In that case
     * verifyAccount waits for the dialog's confirm, and cancel only closes the dialog, leaving
     * quickPurchaseIndex as set.
     */
    private void confirmQuickPurchase() {
        if (!isFirstQuickPurchase) {
            verifyAccount();
        } else {
            final BimDialogFragment dialog = BimDialogFragment.newInstance(R.string.ticket_quick_purchase_dialog_title,
                    R.string.ticket_quick_purchase_dialog_message,
                    R.string.ticket_purchase_dialog_confirm,
                    R.string.dialog_default_cancel);

            dialog.setListener(new BimDialogListener() {
                @Override
                public void onPositive() {
                    verifyAccount();
                    dialog.dismiss();
                }

                @Override
                public void onNegative() {
                    dialog.dismiss();
                }

                @Override
                public void onDismiss() {
                }
            });

            dialog.show(getActivity().getSupportFragmentManager(), "");
        }
    }

    /**
     * Same as confirmQuickPurchase, but with the advanced-page flag and strings.
     */
    private void confirmAdvancedPurchase() {
        if (!isFirstAdvancedPurchase) {
            verifyAccount();
        } else {
            final BimDialogFragment dialog = BimDialogFragment.newInstance(R.string.ticket_advanced_purchase_dialog_title,
                    R.string.ticket_advanced_purchase_dialog_message,
                    R.string.ticket_purchase_dialog_confirm,
                    R.string.dialog_default_cancel);

            dialog.setListener(new BimDialogListener() {
                @Override
                public void onPositive() {
                    verifyAccount();
                    dialog.dismiss();
                }

                @Override
                public void onNegative() {
                    dialog.dismiss();
                }

                @Override
                public void onDismiss() {

                }
            });

            dialog.show(getActivity().getSupportFragmentManager(), "");
        }
    }

    /**
     * Refreshes names and prices from ticketTypes, so ticketTypes must already be set. It returns
     * early when detached or when the Basket has no prices.
     */
    private void updateTicketLabels() {
        if (getActivity() == null) return;
        if (!isAdded()) return;

        ArrayList<Size> sizes = ticketTypes.getPrices();
        if (sizes == null) {
            return;
        }
        TextView textView;

        if (isQuickPurchase()) {
            // button1 exists only in the quick layout, so this also checks which layout was
            // inflated. Products and prices are read by position 0, 1 and 2, so both lists need at
            // least three entries.
            if (rootView != null && rootView.findViewById(R.id.button1) != null) {

                String language = PreferenceStore.getApplicationLanguage(getActivity());
                textView = (TextView) rootView.findViewById(R.id.textViewAdult);
                textView.setText(ticketTypes.getProducts().get(0).getLocalizedName(language));

                textView = (TextView) rootView.findViewById(R.id.textViewChild);
                textView.setText(ticketTypes.getProducts().get(1).getLocalizedName(language));

                textView = (TextView) rootView.findViewById(R.id.textViewDuoFamily);
                textView.setText(ticketTypes.getProducts().get(2).getLocalizedName(language));

                boolean oneKrona = PreferenceStore.isOneKronaCampaign(getActivity());
                String currency = getString(R.string.swedish_curency);
                // In the campaign only the adult and child prices show 1; the duo/family price at
                // position 2 always shows its stored value.
                if (oneKrona) {

                    textView = (TextView) rootView.findViewById(R.id.textViewAdultPrice);
                    textView.setText("1" + " " + currency);

                    textView = (TextView) rootView.findViewById(R.id.textViewChildPrice);
                    textView.setText("1" + " " + currency);

                } else {

                    textView = (TextView) rootView.findViewById(R.id.textViewAdultPrice);
                    textView.setText(sizes.get(0).getWidthRatio() + " " + currency);

                    textView = (TextView) rootView.findViewById(R.id.textViewChildPrice);
                    textView.setText(sizes.get(1).getWidthRatio() + " " + currency);
                }
                textView = (TextView) rootView.findViewById(R.id.textViewDuoFamilyPrice);
                textView.setText(sizes.get(2).getWidthRatio() + " " + currency);
            }

        } else {
            // In advanced mode every label refresh drops the current selection, including the
            // refresh done by setTicketTypes.
            if (availableTicketTypes != null) {
                resetSelection();
            }
        }
        //update advance rows
        populateTicketRows(true);
    }

    /**
     * Counts selection entries, not products; the limit of 10 applies to this number.
     */
    private int getSelectedTicketCount() {
        return selectedTickets.size();
    }

    /**
     * Does nothing until startPurchase has set quickPurchaseIndex. In quick mode it resets the
     * basket to exactly one ticket of the tapped type. It then adds a countdown fragment over the
     * content view: when the countdown finishes, payment starts, and when it is cancelled, the buy
     * button is restored.
     */
    private void openSelectionStep() {
        if (quickPurchaseIndex != -1) {
            if (isQuickPurchase()) {
                resetSelection();
                addTicket(quickPurchaseIndex);
            } else {
                // Advanced mode keeps its basket and locks the button while the countdown runs.
                setBuyButtonEnabled(false);
            }

            isSelectionShowing = true;
            // Added to the back stack so that popSelectionStep, or the back key, can remove it.
            getActivity().getSupportFragmentManager().
                    beginTransaction().
                    add(android.R.id.content, TicketPurchaseCountdownFragment.newInstance(new TicketPurchaseCountdownFragment.CountdownListener() {
                        @Override
                        public void onCountdownFinished() {
                            setBuyButtonEnabled(false);
                            startPayment();
                        }

                        @Override
                        public void onCountdownCancelled() {
                            updateBuyButtonState(getSelectedTicketCount());
                            isSelectionShowing = false;
                        }
                    })).addToBackStack(null).commit();
        }
    }

    /**
     * The pop runs only while isSelectionShowing is set, and clears it, so a second call before
     * the countdown has left pops nothing more. Otherwise an unrelated back-stack entry would be
     * popped.
     */
    private void popSelectionStep() {
        try {
            // There is a fragment from TicketPurchaseCountdownFragment in back stack so remove it
            if (isSelectionShowing) {
                getActivity().getSupportFragmentManager().popBackStack();
                isSelectionShowing = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the transaction id that onSuccess stored just before; when it is "0", no request is
     * sent and state stays PAYMENT_IN_PROGRESS_STATE.
     */
    private void sendTicketOrder() {
        String guid = PreferenceStore.getGuid(getActivity());
        String token = PreferenceStore.getKlarnaUserToken(getActivity());
        String transactionId = PreferenceStore.getCurrentPaymentTransactionId(getActivity());
        String issuerNumber = "";
        if (!transactionId.equals("0")) {
            // Set before the request so that onSuccess casts the reply to TicketOrder.
            state = PurchaseState.BUY_TICKET_STATE;
            ServerCommunicator.getInstance().requestTicketDetails(guid, token, buildOriginProofJson(), issuerNumber, transactionId, getResources().openRawResource(R.raw.keystore), this);
        }
    }

    /**
     * Built from amountInOre, so it must run after startPayment has set it; the currency code is
     * fixed to SEK.
     */
    private String buildOriginProofJson() {
        return new OriginProof(amountInOre, "SEK", PreferenceStore.getKlarnaUserToken(getActivity()), getActivity()).toString();
    }

    /**
     * Sends the registration request with the integer total, the per-type quantities, the
     * agreement version, the user token, the stop id and discountGroup. A total of 0 returns
     * before any request, after state and the progress indicator have already been set.
     */
    private void startPayment() {
        if (PreferenceStore.isPinCodeSet(getActivity())) {
            purchaseListener.setProgressVisible(true);
        }
        state = PurchaseState.PAYMENT_IN_PROGRESS_STATE;

        int numTicketTypes = availableTicketTypes.size();

        String appId = PreferenceStore.getAppId(getActivity());
        String guid = PreferenceStore.getGuid(getActivity());
        customerId = PreferenceStore.isEmailSwitchOn(getActivity()) ?
                PreferenceStore.getEmail(getActivity()) :
                "";
        InputStream inputStream = getActivity().getResources().openRawResource(R.raw.keystore);
        double priceToPay = calculateTotal();
        if (priceToPay == 0) {
            return;
        }
        // Keeps only the part before the decimal point: "52.0" becomes "52", and 52.9 also becomes
        // 52, because the fraction is cut off rather than rounded.
        String amount = Double.toString(priceToPay);
        amount = amount.replace(',', '.');
        amount = amount.split("\\.")[0];

        // One quantity string per product, in the same order as availableTicketTypes.
        String[] ticketTypeAmounts = new String[numTicketTypes];
        for (int i = 0; i < numTicketTypes; ++i) {
            ticketTypeAmounts[i] = Integer.toString(availableTicketTypes.get(i).getQuantity());
        }

        // Quick and advanced purchases report different analytics events.
        if (isQuickPurchase()) {
            AnalyticsTracker.sendPurchaseEvent(getActivity());
        } else {
            AnalyticsTracker.sendPrePurchaseEvent(getActivity());
        }

        // parseInt of the cut string times 100: "52" gives 5200.
        amountInOre = Integer.parseInt(amount) * 100;

        ServerCommunicator.getInstance().requestRegistration(appId, guid, customerId, amount, ticketTypeAmounts,
                "" + PreferenceStore.getUserAgreementAcceptedVersion(getActivity()),
                PreferenceStore.getKlarnaUserToken(getActivity()), "" + ticketTypes.getSelectedStop().getStopId(), "" + discountGroup, inputStream, this);
    }

    /**
     * For each product, counts the selected clones with the same product id. Each inactive clone
     * adds the full price, and when an active clone is present and discountGroup is non-zero, that
     * type adds exactly 1 more. Example: an adult price of 30 with three adult selections, one of
     * them active, gives 2 * 30 + 1 = 61.
     */
    private double calculateTotal() {

        TicketProduct selectedTicketType, ticketSelection;

        int ticketPrice;
        int numTotalFreeTickets;
        double ticketPriceTotal = 0;
        int quantity;

        for (int i = 0; i < availableTicketTypes.size(); i++) {
            quantity = 0;
            boolean hasFreeTicket = false;
            selectedTicketType = availableTicketTypes.get(i);
            ticketPrice = selectedTicketType.getSelectedPrice();

            for (int j = 0; j < selectedTickets.size(); j++) {
                ticketSelection = selectedTickets.get(j);

                if (selectedTicketType.getProductId() == ticketSelection.getProductId()) {

                    if (!ticketSelection.isActive()) {
                        quantity++;
                    } else {
                        hasFreeTicket = true;
                    }
                }
            }

            // With discountGroup at 0, an active clone adds nothing, since it was never counted in
            // quantity.
            if (hasFreeTicket && discountGroup != 0) {
                numTotalFreeTickets = 1;
                ticketPriceTotal += (quantity * ticketPrice) + numTotalFreeTickets;

            } else {
                ticketPriceTotal += quantity * ticketPrice;
            }

        }
        return ticketPriceTotal;
    }

    /**
     * Reads the Basket and fills the labels before availableTicketTypes is assigned, so the row
     * build inside updateTicketLabels returns early and the rows are built below. A null product
     * list becomes an empty list, so later loops run zero times.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ticketTypes = getTicketTypesArgument();
        updateTicketLabels();

        availableTicketTypes = ticketTypes.getProducts();
        if (availableTicketTypes == null) {
            availableTicketTypes = new ArrayList<TicketProduct>();
        }

        if (!isQuickPurchase()) {
            populateTicketRows(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 2: Klarna registration, 1: card authentication
        if (requestCode == 2) {
            // A successful registration returns a userToken extra, which is stored before the
            // account check runs again; result code 1 opens the generic error dialog, and other
            // results do nothing.
            if (resultCode == Activity.RESULT_OK && data != null) {
                showMessageAndRetry(data.getStringExtra("userToken"));

            } else if (resultCode == 1) {
                onError(new KeyValueHolder(getString(R.string.default_internal_error_title), getString(R.string.default_error_body)));
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (isQuickPurchase()) {
                resetSelection();
                addTicket(quickPurchaseIndex);
            } else {
                setBuyButtonEnabled(false);
            }

            startPayment();
        }
    }

    /**
     * The host activity must implement PurchaseFlowListener; otherwise attaching fails with a
     * ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            purchaseListener = (PurchaseFlowListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
        }
    }

    /**
     * Inflates one of two layouts according to the mode flag. In quick mode the three buttons call
     * startPurchase with 0, 1 and 2. In advanced mode the count labels, row container and buy
     * button are kept in fields. Both layouts must contain textViewCautionText.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView cautionTextView;

        if (isQuickPurchase()) {
            rootView = inflater.inflate(R.layout.ticket_purchase_quick_view, container, false);
            rootView.findViewById(R.id.button1).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    startPurchase(0);
                }
            });

            rootView.findViewById(R.id.button2).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    startPurchase(1);
                }
            });

            rootView.findViewById(R.id.button3).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    startPurchase(2);
                }
            });

            TextView textView = (TextView) rootView.findViewById(R.id.textViewAdult);
            textView.setTypeface(TypefaceUtil.getLabelTypeface(getActivity()));

            textView = (TextView) rootView.findViewById(R.id.textViewChild);
            textView.setTypeface(TypefaceUtil.getLabelTypeface(getActivity()));

            textView = (TextView) rootView.findViewById(R.id.textViewDuoFamily);
            textView.setTypeface(TypefaceUtil.getLabelTypeface(getActivity()));


            textView = (TextView) rootView.findViewById(R.id.textViewAdultPrice);
            textView.setTypeface(TypefaceUtil.getTextTypeface(getActivity()));

            textView = (TextView) rootView.findViewById(R.id.textViewChildPrice);
            textView.setTypeface(TypefaceUtil.getTextTypeface(getActivity()));

            textView = (TextView) rootView.findViewById(R.id.textViewDuoFamilyPrice);
            textView.setTypeface(TypefaceUtil.getTextTypeface(getActivity()));


        } else {
            rootView = inflater.inflate(R.layout.ticket_purchase_advanced_view, container, false);

            adultCountView = (TextView) rootView.findViewById(R.id.ticket_purchase_number_of_tickets_adult);
            childCountView = (TextView) rootView.findViewById(R.id.ticket_purchase_number_of_tickets_child);

            duoFamilyCountView = (TextView) rootView.findViewById(R.id.ticket_purchase_number_of_tickets_duo_family);


            // Converts the label's pixel size with DensityUtil.pxToDp, adds 3 and applies it to
            // all three labels; the one-argument setTextSize takes sp.
            float textSize = DensityUtil.pxToDp(adultCountView.getTextSize(), getActivity()) + 3.0f;
            adultCountView.setTextSize(textSize);
            childCountView.setTextSize(textSize);
            duoFamilyCountView.setTextSize(textSize);


            ticketTypeList = (LinearLayout) rootView.findViewById(R.id.ticket_purchase_ticket_type_list);

            buyButton = (Button) rootView.findViewById(R.id.ticket_purchase_buy_button);
            buyButton.setTypeface(TypefaceUtil.getLabelTypeface(getActivity()));

            buyButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Index 0 only lifts quickPurchaseIndex off -1 so that openSelectionStep
                    // proceeds; advanced mode buys the whole basket.
                    startPurchase(0);
                }
            });
        }
        cautionTextView = (TextView) rootView.findViewById(R.id.textViewCautionText);
        cautionTextView.setTypeface(TypefaceUtil.getTextTypeface(getActivity()));
        return rootView;
    }

    /**
     * Later replies and error dialogs are ignored once this state is set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        state = PurchaseState.FINISH_STATE;
    }

    /**
     * Reloads both first-purchase flags on every resume. In advanced mode it also restores the buy
     * button from the count and pops a countdown entry still marked as showing.
     */
    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        isFirstQuickPurchase = preferences.getBoolean("firstQuickPurchaseFlag", true);
        isFirstAdvancedPurchase = preferences.getBoolean("firstAdvancedPurchaseFlag", true);

        if (!isQuickPurchase()) {
            updateBuyButtonState(getSelectedTicketCount());
            popSelectionStep();
        }
    }

    @Override
    public void onCancel() {

    }

    /**
     * Server results come back through onSuccess as well. The shape of the object depends on
     * state, which is set just before each request, and the cast relies on that pairing.
     */
    @Override
    public void onSuccess(Object object, Object arg) {
        // Nothing happens before onAttach has set purchaseListener.
        if (purchaseListener != null) {
            try {
                purchaseListener.setButtonEnabled(false, buyButton);

                // Null replies, and replies that arrive after onDestroy, are dropped.
                if (object != null && state != PurchaseState.FINISH_STATE) {
                    if (state == PurchaseState.PAYMENT_IN_PROGRESS_STATE) {
                        lastPaymentResult = (Stop) object;

                        // Zone 0 continues: the reply's name becomes the current transaction id,
                        // is added to TransactionIdManager, and the ticket order is sent. Zones 1,
                        // 2 and 3 go to setCardDetails, showSummary and showMessage, and any other
                        // zone goes to showError, each after the countdown has been removed.
                        if (lastPaymentResult.getZone() == 0) {
                            if (PreferenceStore.isPinCodeSet(getActivity())) {
                                purchaseListener.setButtonEnabled(true, buyButton);
                            }

                            // Stored before sendTicketOrder, which reads it back from
                            // PreferenceStore.
                            PreferenceStore.setCurrentPaymentTransactionId(getActivity(), ((Stop) object).getName());
                            TransactionIdManager.getInstance(getActivity()).addTransactionId(((Stop) object).getName());
                            sendTicketOrder();

                        } else {
                            popSelectionStep();

                            if (lastPaymentResult.getZone() == 1) {
                                purchaseListener.setCardDetails(lastPaymentResult.getDestination(), lastPaymentResult.getDirection());

                            } else if (lastPaymentResult.getZone() == 2) {
                                purchaseListener.showSummary(lastPaymentResult.getDestination(), lastPaymentResult.getDirection(), lastPaymentResult.getPlatform());

                            } else if (lastPaymentResult.getZone() == 3) {
                                purchaseListener.showMessage(lastPaymentResult.getDestination(), lastPaymentResult.getDirection());

                            } else {
                                purchaseListener.showError(lastPaymentResult.getZone(), lastPaymentResult.getDestination(), lastPaymentResult.getDirection());
                            }
                        }

                    } else if (state == PurchaseState.BUY_TICKET_STATE) {
                        popSelectionStep();
                        TicketOrder ticketOrder = (TicketOrder) object;

                        // Quantities 0 and 2 show the ticket offer. Any other value resets the
                        // form and, when both strings are present, shows an error dialog titled
                        // with the reference and showing the customer name as its message;
                        // quantity 5 then reports 22 on OK.
                        if (ticketOrder.getQuantity() == 2 || ticketOrder.getQuantity() == 0) {
                            purchaseListener.showTicketOffer(ticketOrder);

                        } else if (ticketOrder.getQuantity() != 0) {
                            purchaseListener.resetForm();

                            if (!TextUtils.isEmpty(ticketOrder.getReference()) && !TextUtils.isEmpty(ticketOrder.getCustomerName())) {
                                showBuyError(ticketOrder.getQuantity(), ticketOrder.getReference(), ticketOrder.getCustomerName());
                            }
                        }

                    } else if (state == PurchaseState.REGISTER_ACTIVE_USER) {
                        Receipt receiptData = (Receipt) object;
                        // On receipt number 0, the transaction id is stored and set as the API
                        // key, the session is cleared, and the registration activity opens with
                        // request code 2; the else branch passes the timestamp and reference to
                        // setCardDetails.
                        if (receiptData.getReceiptNumber() == 0) {
                            PreferenceStore.setKlarnaApiKey(getActivity(), receiptData.getTransactionId());
                            //set klarna api again
                            Context.setApiKey(receiptData.getTransactionId());
                            SessionHelper.clearSession(getActivity());
                            String phoneNumber = PreferenceStore.getRegisterPhoneNumber(getActivity());
                            Intent intent = new Intent(getActivity(), MaterialRegistrationActivity.class);
                            RegistrationSettings settings = new RegistrationSettings(phoneNumber, receiptData.getMerchant());
                            intent.putExtra("settings", settings);
                            startActivityForResult(intent, 2);

                        } else {
                            purchaseListener.setCardDetails(receiptData.getTimestamp(), receiptData.getReference());
                        }
                    }
                }

            } catch (Exception e) {
                // Exceptions from the casts or listener calls are swallowed here and printed only
                // when AppConfig.debug is set.
                if (AppConfig.debug) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Passes error code -1, so the dialog's OK reports 21.
     */
    @Override
    public void onError(KeyValueHolder result) {
        showBuyError(-1, result.getKey(), result.getValue());
    }

    @Override
    public void setContentPosition(int position) {

    }

    /**
     * Replaces the basket and the product list, then refreshes the labels; in advanced mode this
     * also clears the selection, with resetSelection walking the new product list.
     */
    public void setTicketTypes(Basket ticketTypes) {
        this.ticketTypes = ticketTypes;
        availableTicketTypes = this.ticketTypes.getProducts();
        updateTicketLabels();
    }

    /**
     * A no-op in quick mode, where buyButton is never assigned; the disabled state is drawn at
     * half alpha.
     */
    public void setBuyButtonEnabled(boolean enabled) {
        if (isQuickPurchase()) {
            return;
        }

        if (enabled) {
            buyButton.setEnabled(true);
            buyButton.setAlpha(1.0f);

        } else {
            buyButton.setEnabled(false);
            buyButton.setAlpha(0.5f);
        }
    }

    /**
     * Records the index first, because openSelectionStep and onActivityResult read it later in the
     * flow.
     */
    public void startPurchase(int index) {
        quickPurchaseIndex = index;
        if (isQuickPurchase()) {
            confirmQuickPurchase();
        } else {
            confirmAdvancedPurchase();
        }
    }

    public boolean isQuickPurchase() {
        return getArguments().getBoolean(ARG_IS_QUICK_PURCHASE);
    }

    /**
     * Only zeroes discountGroup; firstTicketFree and the active flag on the selected clone stay as
     * they are, so calculateTotal then adds nothing for that ticket.
     */
    public void clearDiscountGroup() {
        discountGroup = 0;
    }

    /**
     * Clones the chosen product as its selection entry and increments the product's own quantity.
     * In the one-krona campaign, the first added ticket whose type id is not 3 becomes the
     * discounted one: it is marked active and its product id is stored in discountGroup.
     */
    public void addTicket(int index) {

        TicketProduct selectedTicketType = availableTicketTypes.get(index);
        TicketProduct newTicketSelection = null;

        try {
            newTicketSelection = (TicketProduct) selectedTicketType.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        // Increase single ticket count for provided index
        selectedTicketType.incrementQuantity();

        boolean oneKrona = PreferenceStore.isOneKronaCampaign(getActivity());

        if (oneKrona && selectedTicketType.getSelectedId() != 3 && !firstTicketFree) {
            firstTicketFree = true;
            discountGroup = selectedTicketType.getProductId();
            newTicketSelection.setActive(true);
        }

        selectedTickets.add(newTicketSelection);
        // Quick mode holds a single ticket and has no rows or counts to refresh.
        if (!isQuickPurchase()) {
            refreshTicketCounts(true, index);
            updateBuyButtonState(getSelectedTicketCount());
            // Ten selections set the flag that greys every add icon in the rows rebuilt below.
            if (getSelectedTicketCount() == 10) {
                maxTicketsReached = true;
            }
            boolean isEmpty = getSelectedTicketCount() <= 0;

            if (!isEmpty) {
                setBuyButtonEnabled(true);
            }

            populateTicketRows(isEmpty);
        }
    }

    /**
     * The quantity is read once before the inner loop, because each removeTicket call decrements
     * it. Both pages share the quantities, so the other page may have zeroed them already: the
     * loop runs at least as often as this page has selections left, so those go too.
     */
    public void resetSelection() {
        TicketProduct ticketTypeObject;
        for (int i = 0; i < availableTicketTypes.size(); i++) {
            ticketTypeObject = availableTicketTypes.get(i);
            int ticketTypeObjectQuantity = Math.max(ticketTypeObject.getQuantity(), selectedTickets.size());
            for (int y = 0; y < ticketTypeObjectQuantity; y++) {
                removeTicket(i);
            }
        }
    }

    /**
     * Decrements the product's quantity, then removes the most recently added selection entry with
     * the same product id; if none matches, only the quantity changes. Removing the active entry
     * ends the discount, so the next addTicket can pick a new one.
     */
    public void removeTicket(int index) {
        TicketProduct selectedTicketType = availableTicketTypes.get(index);

        // Decrease single ticket count for provided index
        selectedTicketType.decrementQuantity();

        // Works on a shallow copy, and selectedTickets is replaced by it only when a match is
        // found.
        ArrayList<TicketProduct> clonedArray = (ArrayList<TicketProduct>) selectedTickets.clone();
        Collections.reverse(clonedArray);

        int removeAtIndex = 0;

        for (TicketProduct ticketCard : clonedArray) {
            if (ticketCard.getProductId() == selectedTicketType.getProductId()) {
                if (ticketCard.isActive()) {
                    firstTicketFree = false;
                    discountGroup = 0;
                }

                // The index counts positions in reversed order: with entries A1, C1, A2 and
                // product A, the reversed copy is A2, C1, A1, index 0 is removed, and reversing
                // back leaves A1, C1.
                clonedArray.remove(removeAtIndex);
                Collections.reverse(clonedArray);
                selectedTickets = clonedArray;
                break;
            }
            removeAtIndex++;
        }
        if (!isQuickPurchase()) {
            refreshTicketCounts(false, index);
            updateBuyButtonState(getSelectedTicketCount());
            // Any count other than 10 clears the flag, so the add icons turn green again on the
            // rebuild.
            if (getSelectedTicketCount() != 10) {
                maxTicketsReached = false;
            }

            boolean isEmpty = false;
            if (getSelectedTicketCount() == 0) {
                setBuyButtonEnabled(false);
                isEmpty = true;
            }

            populateTicketRows(isEmpty);
        }
    }

    /**
     * Re-enters the flow at the account check, keeping the current basket and quickPurchaseIndex.
     */
    public void retryPurchase() {
        verifyAccount();
    }

    public String getCustomerId() {
        return customerId;
    }

    /**
     * Scales the view up to endSize over 100 ms, pivoting on its bottom-right corner, then back to
     * startSize over another 100 ms. fillAfter keeps each end scale in place.
     */
    public void pulseView(View view, float startSize, float endSize) {
        int duration = 100;

        ScaleAnimation anim = new ScaleAnimation(startSize, endSize, startSize, endSize, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
        anim.setDuration(duration);
        anim.setFillAfter(true);
        view.startAnimation(anim);

        // The listener is attached right after the start; when the grow ends, it starts the shrink
        // on the same view.
        anim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Reverse scale with the same bottom-right pivot; for the call from
                // refreshTicketCounts it goes from 1.05 back to 1.0.
                Animation shrink = new ScaleAnimation(endSize,
                        startSize, endSize, startSize, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
                shrink.setDuration(100);
                shrink.setFillAfter(true);
                view.startAnimation(shrink);
            }
        });
    }

}
