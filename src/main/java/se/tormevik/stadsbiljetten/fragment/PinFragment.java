/*
 * Runs a four-digit PIN keypad in one of two modes, picked at view creation from the stored PIN.
 * If no four-character PIN is stored, the user types a PIN on the first panel, then repeats it on
 * a second panel that slides in. A match is saved and reported as result 23. Otherwise the stored
 * PIN is checked: a match reports result 8, while each miss raises a stored retry counter, and at
 * three misses the PIN, card data and cards are wiped. Every keypad press goes through onClick,
 * which edits the buffer of the visible panel, recolors the dots and confirms automatically at
 * four digits. The animating flag blocks input while the panels slide.
 */
package se.tormevik.stadsbiljetten.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import se.tormevik.stadsbiljetten.ButtonStateListener;
import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.dialogs.BimDialogListener;
import se.tormevik.stadsbiljetten.dialogs.BimSingleButtonDialogFragment;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.service.TicketRepository;
import se.cytatia.resourceutil.TypefaceUtil;

public class PinFragment extends AnimationFreeFragment implements
        View.OnClickListener {

    /**
     * The host activity, set in onAttach. It receives result codes and the progress toggle.
     */
    private ButtonStateListener listener;
    /**
     * Digits typed on the first panel, never more than four; repeatInput holds the same for the
     * repeat panel.
     */
    private String pinInput = "";
    private String repeatInput = "";
    /**
     * Set true when a slide-out starts and cleared only when the chained slide-in ends, so key
     * presses are ignored for the whole transition.
     */
    private boolean animating = false;
    private int inactiveColor;
    private int activeColor;
    /**
     * True when the stored PIN is not exactly four characters long; it selects set-and-repeat mode
     * over verify mode in confirmPin.
     */
    private boolean pinNotSet = false;

    /**
     * Four dots per panel. A dot's hint text color shows whether the digit at that position has
     * been entered.
     */
    private TextView pinDotOne;
    private TextView pinDotTwo;
    private TextView pinDotThree;
    private TextView pinDotFour;
    private TextView repeatDotOne;
    private TextView repeatDotTwo;
    private TextView repeatDotThree;
    private TextView repeatDotFour;
    private View rootView;
    private View firstPanel;
    private View repeatPanel;

    public static PinFragment newInstance() {
        PinFragment pinFragment = new PinFragment();
        // No arguments are set; the mode is worked out later from the preference store in
        // onCreateView.
        return pinFragment;

    }

    /**
     * goFirst makes the OK button also report onResultCode(18) to the listener; the other button
     * only dismisses.
     */
    private void showErrorDialog(int titleRes, int bodyRes, boolean goFirst) {
        final BimSingleButtonDialogFragment dialog = BimSingleButtonDialogFragment
                .newInstance(
                        titleRes, bodyRes, R.string.dialog_ok_label);
        dialog.setListener(new BimDialogListener() {

            @Override
            public void onPositive() {
                dialog.dismiss();
                if (goFirst) {
                    listener.onResultCode(18);
                }
            }

            @Override
            public void onNegative() {
                dialog.dismiss();

            }

            @Override
            public void onDismiss() {

            }
        });
        // The dialog is shown through the activity's support fragment manager, so the host must be
        // a FragmentActivity.
        dialog.show(getActivity().getSupportFragmentManager(), "fire Tickets");
    }

    /**
     * The visible panel chooses which buffer receives the digit. A fifth digit is silently
     * dropped, although onClick normally confirms as soon as the fourth arrives.
     */
    private void appendDigit(String nr) {
        if (firstPanel.getVisibility() == View.VISIBLE) {

            if (pinInput.length() < 4) {
                pinInput += nr;

            }
        } else {
            if (repeatInput.length() < 4) {
                repeatInput += nr;

            }
        }
    }

    private void bindKeypad() {
        TableLayout keypad = (TableLayout) rootView
                .findViewById(R.id.anti_theft_t9_grid);
        // Every child of every TableRow in the grid gets this fragment as its click listener, the
        // backspace and clear keys included; non-row children of the table are skipped.
        for (int rowCount = 0; rowCount < keypad.getChildCount(); rowCount++) {
            View row = keypad.getChildAt(rowCount);
            if (row instanceof TableRow) {
                for (int buttonCount = 0; buttonCount < ((TableRow) row)
                        .getChildCount(); buttonCount++) {
                    View key = ((TableRow) row).getChildAt(buttonCount);
                    key.setOnClickListener(this);
                }
            }

        }
    }

    /**
     * Applies the title typeface to both panel titles and the body typeface to both descriptions
     * and the ten digit keys; the backspace and clear keys keep their own look.
     */
    private void applyKeypadFonts() {
        TextView title = (TextView) rootView
                .findViewById(R.id.enterPinTitle);
        title.setTypeface(TypefaceUtil.getTitleTypeface(getActivity()));

        TextView titleRepeat = (TextView) rootView
                .findViewById(R.id.enterPinRepeatTitle);
        titleRepeat.setTypeface(TypefaceUtil.getTitleTypeface(getActivity()));

        TextView decr = (TextView) rootView
                .findViewById(R.id.enterPinDescrition);
        decr.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));

        TextView decrRepeat = (TextView) rootView
                .findViewById(R.id.enterPinRepeatDescrition);
        decrRepeat.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));

        TextView key0 = (TextView) rootView
                .findViewById(R.id.anti_theft_t9_key_0);
        key0.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));

        TextView key1 = (TextView) rootView
                .findViewById(R.id.anti_theft_t9_key_1);
        key1.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));
        TextView key2 = (TextView) rootView
                .findViewById(R.id.anti_theft_t9_key_2);
        key2.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));
        TextView key3 = (TextView) rootView
                .findViewById(R.id.anti_theft_t9_key_3);
        key3.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));
        TextView key4 = (TextView) rootView
                .findViewById(R.id.anti_theft_t9_key_4);
        key4.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));
        TextView key5 = (TextView) rootView
                .findViewById(R.id.anti_theft_t9_key_5);
        key5.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));
        TextView key6 = (TextView) rootView
                .findViewById(R.id.anti_theft_t9_key_6);
        key6.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));
        TextView key7 = (TextView) rootView
                .findViewById(R.id.anti_theft_t9_key_7);
        key7.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));
        TextView key8 = (TextView) rootView
                .findViewById(R.id.anti_theft_t9_key_8);
        key8.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));
        TextView key9 = (TextView) rootView
                .findViewById(R.id.anti_theft_t9_key_9);
        key9.setTypeface(TypefaceUtil.getBodyTypeface(getActivity()));

    }

    /**
     * Removes the last digit from the visible panel's buffer; an empty buffer is left unchanged.
     */
    private void deleteDigit() {
        if (firstPanel.getVisibility() == View.VISIBLE) {
            if (pinInput.length() > 0) {
                pinInput = new StringBuilder(pinInput).deleteCharAt(
                        pinInput.length() - 1).toString();
            }
        } else {
            if (repeatInput.length() > 0) {
                repeatInput = new StringBuilder(repeatInput).deleteCharAt(
                        repeatInput.length() - 1).toString();
            }
        }
    }

    /**
     * On the first panel this leaves the screen through the activity's back handling. On the
     * repeat panel it starts the slide back, whose end clears both buffers and shows the first
     * panel again.
     */
    private void goBack() {
        if (firstPanel.getVisibility() == View.VISIBLE) {
            getActivity().onBackPressed();
        } else {
            repeatPanel.startAnimation(slideOutRepeatAnimation());
        }
    }

    /**
     * In set mode checkRepeat handles both panels; in verify mode only the first panel is ever
     * used, so verifyPin is reached.
     */
    private void confirmPin() {
        if (this.pinNotSet) {
            checkRepeat();
        } else {
            verifyPin();
        }
    }

    /**
     * All dots are grayed first so that positions freed by backspace turn gray again. For pinInput
     * "12", the loop then colors only the first two first-panel dots.
     */
    private void updateDots() {
        resetDots();
        if (firstPanel.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < pinInput.length(); i++) {
                if (i == 0) {
                    pinDotOne.setHintTextColor(activeColor);
                } else if (i == 1) {
                    pinDotTwo.setHintTextColor(activeColor);
                } else if (i == 2) {
                    pinDotThree.setHintTextColor(activeColor);
                } else if (i == 3) {
                    pinDotFour.setHintTextColor(activeColor);
                }
            }
        } else {
            for (int i = 0; i < repeatInput.length(); i++) {
                if (i == 0) {
                    repeatDotOne.setHintTextColor(activeColor);
                } else if (i == 1) {
                    repeatDotTwo.setHintTextColor(activeColor);
                } else if (i == 2) {
                    repeatDotThree.setHintTextColor(activeColor);
                } else if (i == 3) {
                    repeatDotFour.setHintTextColor(activeColor);
                }
            }
        }

    }

    /**
     * Reached with four digits on either panel. From the first panel it only starts the slide to
     * the repeat panel; from the repeat panel it compares the two entries.
     */
    private void checkRepeat() {

        if (firstPanel.getVisibility() == View.VISIBLE) {
            firstPanel.startAnimation(slideOutPinAnimation());
        } else {

            // compareTo returns 0 only for equal strings, so this is an exact match test.
            if (pinInput.compareTo(repeatInput) == 0) {
                PreferenceStore.setPinCode(getActivity(),
                        pinInput);
                // The PIN is saved before the result is reported, so whatever handles 23 already
                // sees the new PIN.
                listener.onResultCode(23);
            } else {
                showErrorDialog(
                        R.string.card_outh_dialog_phone_error_title_str,
                        R.string.card_outh_dialog_phone_not_identical_str,
                        false);
                // After a mismatch the slide back clears both buffers, so the user starts again
                // from the first digit.
                goBack();

            }
        }
    }

    /**
     * Does nothing unless exactly four digits are buffered. The retry count comes from the store
     * and is raised here only locally before being written back.
     */
    private void verifyPin() {
        if (this.pinInput.length() == 4) {
            String savedPin = PreferenceStore.getPinCode(getActivity());
            String input = this.pinInput;
            int errorCount = PreferenceStore.getPinCodeRetries(getActivity());
            // On a match the retry count is reset so earlier misses do not carry over to the next
            // check.
            if (input.compareTo(savedPin) == 0) {
                this.listener.setProgressVisible(true);
                PreferenceStore.setAutheticatonPinCodeRetries(getActivity(), 0);
                this.listener.onResultCode(8);
            } else {
                // Example: a stored count of 2 plus this miss gives 3, which takes the wipe
                // branch; a stored count of 0 gives 1, which is saved, and the user may try again.
                errorCount++;
                if (errorCount >= 3) {
                    // The counter goes back to 0 so that counting starts fresh after the wipe. The
                    // dialog's OK button then also reports result 18.
                    PreferenceStore.setAutheticatonPinCodeRetries(getActivity(),0);
                    showErrorDialog(
                            R.string.card_outh_dialog_phone_error_title_str,
                            R.string.card_outh_dialog_phone_no_retries_left_str,
                            true);

                    // No retries left: reset the stored PIN and clear all tickets
                    this.pinInput = "";
                    this.resetDots();
                    // The stored PIN becomes the default preference string. A later onCreateView
                    // enters set mode unless that string is exactly four characters long.
                    PreferenceStore.setPinCode(getActivity(), getString(R.string.default_pref_string));
                    PreferenceStore.setResetRequired(getActivity(), true);
                    PreferenceStore.setCardData(getActivity(), "");
                    TicketRepository.getInstance(getActivity()).clearCards();

                } else {
                    // The buffer is cleared because updateDots already ran in onClick; resetDots
                    // below grays the four dots it colored.
                    this.pinInput = "";
                    PreferenceStore.setAutheticatonPinCodeRetries(getActivity(), errorCount);
                    showErrorDialog(
                            R.string.card_outh_dialog_phone_error_title_str,
                            R.string.card_outh_dialog_phone_wrong_boody_str,
                            false);
                    this.resetDots();
                }
            }
        }
    }

    /**
     * Slides the repeat panel in from one parent width to the right over 250 ms. It makes the
     * panel visible at the start; at the end it switches the clear key to the back icon and lets
     * input through again.
     */
    private Animation slideInRepeatAnimation() {

        Animation slide = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        slide.setDuration(250);

        slide.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                repeatPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((ImageView) rootView
                        .findViewById(R.id.anti_theft_t9_key_clear))
                        .setImageResource(R.drawable.pin_code_back_btn_selector);
                animating = false;
            }
        });
        slide.setInterpolator(new AccelerateInterpolator());

        return slide;

    }

    /**
     * Mirror of the repeat slide-in: the first panel enters from the left, and at the end the
     * clear key gets the close icon and input is allowed again.
     */
    private Animation slideInPinAnimation() {

        Animation slide = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        slide.setDuration(250);

        slide.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                firstPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((ImageView) rootView
                        .findViewById(R.id.anti_theft_t9_key_clear))
                        .setImageResource(R.drawable.pin_code_close_btn_selector);
                animating = false;
            }
        });
        slide.setInterpolator(new AccelerateInterpolator());

        return slide;

    }

    /**
     * Slides the repeat panel out to the right. Its end hides the panel, empties both buffers and
     * dots, and then starts the first panel's slide-in, which is what finally clears animating.
     */
    private Animation slideOutRepeatAnimation() {

        Animation slide = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        slide.setDuration(250);

        slide.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                repeatPanel.setVisibility(View.GONE);
                pinInput = "";
                repeatInput = "";
                resetDots();
                firstPanel.startAnimation(slideInPinAnimation());

            }
        });
        slide.setInterpolator(new AccelerateInterpolator());

        return slide;

    }

    /**
     * Slides the first panel out to the left. Its end hides the panel and chains the repeat
     * panel's slide-in, so pinInput is kept for the comparison in checkRepeat.
     */
    private Animation slideOutPinAnimation() {

        Animation slide = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        slide.setDuration(250);

        slide.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                firstPanel.setVisibility(View.GONE);
                repeatPanel.startAnimation(slideInRepeatAnimation());

            }

        });
        slide.setInterpolator(new AccelerateInterpolator());

        return slide;
    }

    /**
     * Grays all eight dots on both panels, whichever panel is visible.
     */
    protected void resetDots() {
        pinDotOne.setHintTextColor(inactiveColor);
        pinDotTwo.setHintTextColor(inactiveColor);
        pinDotThree.setHintTextColor(inactiveColor);
        pinDotFour.setHintTextColor(inactiveColor);

        repeatDotOne.setHintTextColor(inactiveColor);
        repeatDotTwo.setHintTextColor(inactiveColor);
        repeatDotThree.setHintTextColor(inactiveColor);
        repeatDotFour.setHintTextColor(inactiveColor);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails when the host does not implement ButtonStateListener; it is rethrown
            // with the host's description in the message.
            this.listener = (ButtonStateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnBimActivityFragmentListener");
        }
    }

    @Override
    public void onClick(View v) {
        // Presses during a slide are dropped entirely, so neither buffer can change while panels
        // are moving.
        if (!animating) {

            switch (v.getId()) {
                case R.id.anti_theft_t9_key_1:

                    appendDigit("1");
                    break;
                case R.id.anti_theft_t9_key_2:

                    appendDigit("2");
                    break;
                case R.id.anti_theft_t9_key_3:

                    appendDigit("3");
                    break;
                case R.id.anti_theft_t9_key_4:

                    appendDigit("4");
                    break;
                case R.id.anti_theft_t9_key_5:

                    appendDigit("5");
                    break;
                case R.id.anti_theft_t9_key_6:

                    appendDigit("6");
                    break;
                case R.id.anti_theft_t9_key_7:

                    appendDigit("7");
                    break;
                case R.id.anti_theft_t9_key_8:

                    appendDigit("8");
                    break;
                case R.id.anti_theft_t9_key_9:

                    appendDigit("9");
                    break;
                case R.id.anti_theft_t9_key_0:

                    appendDigit("0");
                    break;
                case R.id.anti_theft_t9_key_backspace:

                    deleteDigit();
                    break;
                case R.id.anti_theft_t9_key_clear:

                    // The clear key returns early, skipping the dot update and the auto-confirm
                    // below, because goBack either leaves the screen or starts a transition that
                    // resets the dots itself.
                    goBack();
                    return;

                default:
                    break;
            }
            updateDots();

            // Confirmation is automatic: as soon as the visible panel's buffer reaches four
            // digits, confirmPin runs without any OK key.
            if (firstPanel.getVisibility() == View.VISIBLE) {
                if (this.pinInput.length() == 4) {
                    confirmPin();
                }
            } else {
                if (this.repeatInput.length() == 4) {
                    confirmPin();
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.card_manager_security_pin_view,
                container, false);

        pinDotOne = (TextView) rootView.findViewById(R.id.authTvOne);
        pinDotTwo = (TextView) rootView.findViewById(R.id.authTvTwo);
        pinDotThree = (TextView) rootView.findViewById(R.id.authTvThree);
        pinDotFour = (TextView) rootView.findViewById(R.id.authTvFour);

        repeatDotOne = (TextView) rootView.findViewById(R.id.authTvOneRepeat);
        repeatDotTwo = (TextView) rootView.findViewById(R.id.authTvTwoRepeat);
        repeatDotThree = (TextView) rootView
                .findViewById(R.id.authTvThreeRepeat);
        repeatDotFour = (TextView) rootView.findViewById(R.id.authTvFourRepeat);

        // Gray marks an unfilled digit and green a filled one; updateDots and resetDots both rely
        // on these two colors.
        inactiveColor = getResources().getColor(R.color.gray);

        activeColor = getResources().getColor(R.color.st_green);

        firstPanel = rootView.findViewById(R.id.card_aut_layout);
        repeatPanel = rootView.findViewById(R.id.card_aut_layout_repeat);
        applyKeypadFonts();

        // The placeholder strip above the content is shown only from KitKat (API 19) up, as on the
        // contact screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            rootView.findViewById(R.id.mockedStatusbar).setVisibility(View.VISIBLE);

        } else {
            rootView.findViewById(R.id.mockedStatusbar).setVisibility(View.GONE);
        }

        // Only a stored PIN of exactly four characters counts as set; any other length, the wiped
        // default included, leads to set-and-repeat mode.
        if (PreferenceStore.getPinCode(getActivity()).length() == 4) {
            this.pinNotSet = false;
        } else {
            this.pinNotSet = true;
        }

        // In verify mode the first panel's description is swapped for the enter-saved-PIN text;
        // set mode keeps the layout's text.
        if (!this.pinNotSet) {
            TextView desc = (TextView) rootView
                    .findViewById(R.id.enterPinDescrition);

            desc.setText(getString(R.string.card_manager_fragment_enter_pin_register_desc_saved_card));
        }

        // Key listeners are attached last, after the panels, colors and mode are ready, since
        // onClick uses all of them.
        bindKeypad();

        return rootView;
    }
}
