/*
 * Lets the user enter, save and clear an email address and, outside send-receipt mode, lists
 * stored transactions under it. newInstance stores the mode flag in the arguments, and
 * isSendReceiptMode reads it throughout. onAttach binds the host as listener, onCreateView builds
 * the views and wires the switch and focus callbacks, onActivityCreated fills the transaction
 * list, and onResume reloads the stored email. The email, switch state and transactions live in
 * PreferenceStore, and getEmail, validate, saveEmail and hideKeyboard are public for the host to
 * call.
 */
package se.tormevik.stadsbiljetten.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.SendReceiptActivity;
import se.tormevik.stadsbiljetten.SetEmailActivity;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.model.Transaction;
import se.cytatia.location.util.DensityUtil;
import se.cytatia.resourceutil.TypefaceUtil;

/**
 * Fragment that handles input and storage of a user email.
 */
public class SetEmailFragment extends AnimationFreeFragment {

    /**
     * Debug logging runs only when both config flags are set.
     */
    private static final boolean debug = AppConfig.debug && AppConfig.logEnabled;

    /**
     * Kept so the remove-icon helpers can find their view after onCreateView.
     */
    private View rootView;

    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+");

    /**
     * Set in onAttach; used when a transaction row is tapped.
     */
    private SetEmailListener listener;
    private MaterialEditText emailInput;
    private Button sendEmailButton;
    /**
     * Its checked state is persisted through PreferenceStore by the listener set in onCreateView.
     */
    private Switch sendReceiptSwitch;
    /**
     * Visible only outside send-receipt mode, which is also what decides whether onActivityCreated
     * fills it.
     */
    private LinearLayout transactionsContainer;

    /**
     * Creates a new instance of the EmailFragment.
     *
     * @param isSendReceiptView True if a user wants to send a receipt, false if a user wants to set or update email.
     * @return New instance of the fragment.
     */
    public static SetEmailFragment newInstance(boolean isSendReceiptView) {
        SetEmailFragment fragment = new SetEmailFragment();

        // The mode travels in the arguments so it is kept when the system recreates the fragment.
        Bundle args = new Bundle();
        args.putBoolean("isSendReceiptView", isSendReceiptView);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Inflates one row per transaction and appends it, followed by a spacer, to
     * transactionsContainer; rows are only appended, so calling this twice duplicates them.
     */
    private void populateTransactions(ArrayList<Transaction> transactions) {
        for (int i = 0; i < transactions.size(); i++) {
            boolean hasTickets = false;
            View tempView = LayoutInflater.from(getActivity()).inflate(R.layout.row_transaction_tickets_list, null, false);

            TextView title = (TextView) tempView.findViewById(R.id.title);
            TextView description = (TextView) tempView.findViewById(R.id.description);
            ImageView icon = (ImageView) tempView.findViewById(R.id.imageViewIcon);
            final Transaction transaction = transactions.get(i);

            // Only titled transactions get a count, timestamp, icon and click handler; the else
            // branch shows the empty-list text instead.
            if (transaction.getTitle() != null) {
                float sum = 0;
                int ticketsCount = transaction.getEntries().size();
                for (int j = 0; j < ticketsCount; j++) {
                    // Throws NumberFormatException if a ticket group is not numeric. Groups "2"
                    // and "1,50" give sum 3.5, which the title shows truncated to an int.
                    sum += Float.parseFloat(transaction.getEntries().get(j).getTicketGroup().replace(',', '.'));
                }

                // Singular or plural string, both formatted with the entry count and the truncated
                // sum.
                if (ticketsCount == 1) {
                    title.setText(String.format(getString(R.string.set_email_list_item_title), ticketsCount, (int) sum));
                } else {
                    title.setText(String.format(getString(R.string.set_email_list_item_title_plural), ticketsCount, (int) sum));
                }

                icon.setVisibility(View.VISIBLE);
                description.setVisibility(View.VISIBLE);
                description.setText(transaction.getFormattedTimestamp());
                description.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));

                hasTickets = true;
            } else {
                title.setText(getActivity().getString(R.string.set_email_empty_list_desc));
                icon.setVisibility(View.GONE);
                description.setVisibility(View.GONE);
            }

            title.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));
            if (hasTickets) {
                tempView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyboard is hidden before navigating; the host shows the detail.
                        hideKeyboard();
                        listener.showDetailFragment(transaction);
                    }
                });
            }
            // Checked after the title branch, so untitled rows get an image too even though it
            // stays hidden.
            if (transaction.isUsed()) {
                icon.setImageResource(R.drawable.checkmark_green);
            } else {
                icon.setImageResource(R.drawable.checkmark);
            }

            transactionsContainer.addView(tempView);

            // An 8 dp white spacer follows every row, the last one included.
            View line = new View(getActivity());
            line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) DensityUtil.dpToPx(8, getActivity())));
            line.setBackgroundColor(getResources().getColor(R.color.st_white));

            transactionsContainer.addView(line);
        }
    }

    private boolean isValidEmail(String email) {
        Matcher matcher = EMAIL_PATTERN.matcher(email);
        return matcher.matches();
    }

    /**
     * Disabling also unchecks the switch, which fires its change listener and stores false as the
     * switch setting.
     */
    private void setSwitchEnabled(boolean enabled) {
        if (enabled) {
            sendReceiptSwitch.setEnabled(true);
            sendReceiptSwitch.setAlpha(1);
        } else {
            sendReceiptSwitch.setEnabled(false);
            sendReceiptSwitch.setAlpha(0.7f);
            sendReceiptSwitch.setChecked(false);
        }
    }

    private boolean isSendReceiptMode() {
        // Relies on the arguments set by newInstance; if getArguments() returns null, this throws.
        return getArguments().containsKey("isSendReceiptView") && getArguments().getBoolean("isSendReceiptView");
    }

    /**
     * Runs on every resume, so it replaces unsaved typed text with the stored email and puts the
     * cursor at its end.
     */
    private void restoreEmail() {
        String savedEmail = PreferenceStore.getEmail(getActivity());
        emailInput.setText(savedEmail);
        // length() is called on the stored value, so the store must return non-null, such as an
        // empty string when nothing is saved.
        emailInput.setSelection(savedEmail.length());

        // In send-receipt mode the switch is always enabled; otherwise it needs a saved email.
        if (isSendReceiptMode()) {
            setSwitchEnabled(true);
        } else {
            setSwitchEnabled(savedEmail.length() != 0);
        }

        if (savedEmail.length() != 0) {
            showRemoveIcon();
        } else {
            hideRemoveIcon();
        }
    }

    private void hideRemoveIcon() {
        rootView.findViewById(R.id.imageViewRemoveEmailIcon).setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a colour matrix whose colour columns are all zero and whose alpha row keeps source
     * alpha, so the icon's shape is kept and its colour comes only from the offset column derived
     * from the colour resource.
     */
    private Drawable createTrashDrawable() {
        Drawable trashDrawable;
        int trashColor = getResources().getColor(R.color.red_ffc8272f);
        float red = (0xff0000 & trashColor) / 0xffff;
        float green = (0xff00 & trashColor) / 0xff;
        float blue = (0xff & trashColor);
        float colorMatrix[] = {
                0, 0, 0, 0, red,
                0, 0, 0, 0, green,
                0, 0, 0, 0, blue,
                0, 0, 0, 1, 0
        };
        ColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);

        trashDrawable = getResources().getDrawable(R.drawable.receipt_trash_icon);
        trashDrawable.setColorFilter(colorFilter);
        return trashDrawable;
    }

    /**
     * Returns the email address that is set in the view.
     *
     * @return A email address in string format. An empty string will be returned if no email is set.
     */
    public String getEmail() {
        // Non-empty text is trimmed, so "  " comes back as "".
        return emailInput.getText().length() > 0 ? emailInput.getText().toString().trim() : "";
    }

    /**
     * Checks if the email address that is set is valid.
     *
     * @return True if valid or empty, false otherwise.
     */
    public boolean validate() {
        boolean ok = true;
        String email = getEmail();
        // An empty address counts as valid; only a non-empty one must match EMAIL_PATTERN.
        if (!TextUtils.isEmpty(email) && !isValidEmail(email)) {
            ok = false;
            Toast.makeText(getActivity(), getString(R.string.set_email_email_not_valid), Toast.LENGTH_LONG).show();
        } else {
            // showing only if not send receipt
            if (!isSendReceiptMode()) {
                // Shown whenever the check passes, although this method stores nothing itself.
                Toast.makeText(getActivity(), getString(R.string.set_email_email_saved), Toast.LENGTH_LONG).show();
            }
        }

        return ok;
    }

    /**
     * Shows the remove icon.
     */
    public void showRemoveIcon() {
        // The click listener is attached here rather than in onCreateView, and is set again each
        // time the icon is shown.
        rootView.findViewById(R.id.imageViewRemoveEmailIcon).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.imageViewRemoveEmailIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both the field and the stored email immediately, without waiting for a
                // save.
                emailInput.setText("");
                PreferenceStore.setEmail(getActivity(), "");
                hideRemoveIcon();
                setSwitchEnabled(false);
            }
        });
    }

    /**
     * Saves the entered email.
     */
    public void saveEmail() {
        // Stores getEmail() without checking its format, and shows the remove icon even when the
        // stored value is empty.
        PreferenceStore.setEmail(getActivity(), getEmail());
        showRemoveIcon();
        setSwitchEnabled(true);
    }

    /**
     * Hides the keyboard.
     */
    public void hideKeyboard() {
        // Uses the email field's window token, so onCreateView must have run first.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so transactionsContainer is already bound.
        ArrayList<Transaction> transactions = PreferenceStore.getTransactions(getActivity());
        if (transactionsContainer.getVisibility() == View.VISIBLE) {
            if (transactions.size() == 0) {
                // Adds one placeholder so a single row appears for an empty list.
                transactions.add(new Transaction());
            } else {
                // newest first
                Collections.sort(transactions, new Comparator<Transaction>() {
                    public int compareByDate(Transaction s1, Transaction s2) {
                        // Comparing s2 to s1 sorts in descending time: timestamps 100 and 200 come
                        // out as 200, 100.
                        return (new Date(s2.getTimestamp())).compareTo(new Date(s1.getTimestamp()));
                    }

                    @Override
                    public int compare(Transaction o1, Transaction o2) {
                        return compareByDate(o1, o2);
                    }
                });
            }
            populateTransactions(transactions);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // The host must implement SetEmailListener; the rethrown exception names the host and
            // the interface.
            listener = (SetEmailListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + SetEmailListener.class.getName());
        }

        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (debug) {
            Log.d(SetEmailFragment.class.getSimpleName(), "onCreateView");
        }

        rootView = inflater.inflate(R.layout.set_email_fragment_view, container, false);
        // Asks the host to include this fragment's options-menu callbacks.
        setHasOptionsMenu(true);

        emailInput = (MaterialEditText) rootView.findViewById(R.id.set_email_input);
        emailInput.setHint(getString(R.string.set_email_edittext_hint));
        emailInput.setFloatingLabelText(getString(R.string.set_email_edittext_hint));
        ImageView imageViewRemoveEmailIcon = (ImageView) rootView.findViewById(R.id.imageViewRemoveEmailIcon);
        Drawable trashDrawable = createTrashDrawable();
        imageViewRemoveEmailIcon.setImageDrawable(trashDrawable);

        sendEmailButton = (Button) rootView.findViewById(R.id.send_email_button);
        sendReceiptSwitch = (Switch) rootView.findViewById(R.id.sendReceiptSwitch);
        transactionsContainer = (LinearLayout) rootView.findViewById(R.id.listViewTransactions);

        ((TextView) rootView.findViewById(R.id.set_email_title)).setTypeface(TypefaceUtil.getTitleTypeface(getActivity()));
        emailInput.setTypeface(TypefaceUtil.getInputTypeface(getActivity()));
        sendReceiptSwitch.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));
        sendEmailButton.setTypeface(TypefaceUtil.getInputTypeface(getActivity()));

        // The stored state is applied before the listener is attached, so restoring it does not
        // write it back.
        sendReceiptSwitch.setChecked(PreferenceStore.isEmailSwitchOn(getActivity()));
        sendReceiptSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore.setEmailSwitch(getActivity(), isChecked);
            }
        });

        // In send-receipt mode the transaction list and header are hidden and the send button is
        // shown; the button expects a SendReceiptActivity host.
        if (isSendReceiptMode()) {
            transactionsContainer.setVisibility(View.GONE);
            rootView.findViewById(R.id.header_label).setVisibility(View.GONE);
            sendEmailButton.setVisibility(View.VISIBLE);
            sendEmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SendReceiptActivity) getActivity()).sendReceipt();
                }
            });
        }

        // Keeps the keyboard closed when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Any host other than SetEmailActivity must be a SendReceiptActivity, or the cast
                // throws.
                if (getActivity() instanceof SetEmailActivity) {
                    ((SetEmailActivity) getActivity()).setAcceptVisible(hasFocus);
                } else {
                    ((SendReceiptActivity) getActivity()).hideSendItem(hasFocus);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // On leaving send-receipt mode with a valid or empty address, the stored switch setting is
        // reset to false; validate still shows its toast if the address is not valid.
        if (isSendReceiptMode()) {
            if (validate()) {
                PreferenceStore.setEmailSwitch(getActivity(), false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        restoreEmail();
    }

    /**
     * Callbacks that the hosting activity must implement.
     */
    public interface SetEmailListener {
        /**
         * Called with the tapped transaction after the keyboard has been hidden.
         */
        void showDetailFragment(Transaction transaction);
    }
}
