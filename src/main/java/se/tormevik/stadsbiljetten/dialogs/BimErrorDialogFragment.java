/*
 * Shows an error dialog in the shared custom layout with literal title and body strings. It has a
 * positive button and an optional negative button, whose label ids come from the fragment
 * arguments. Button clicks go through the AlertDialog's own handlers, so each click calls the
 * listener and the dialog then closes, which in turn reports onDismiss. A shown flag records
 * whether the dialog window has been displayed.
 */
package se.tormevik.stadsbiljetten.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.config.AppConfig;
import se.cytatia.resourceutil.TypefaceUtil;

/**
 * Wrapper class for showing BIM-dialogs in the app.
 */
public class BimErrorDialogFragment extends BimBaseDialogFragment {

    /**
     * Fixed at class load from AppConfig; it gates only the missing-listener log.
     */
    private static final boolean loggingEnabled = AppConfig.debug && AppConfig.logEnabled;

    private static class ErrorDialogParams {

        private String title = "";
        private String body = "";
        private int positiveRes;
        private int negativeRes;

        public ErrorDialogParams(String title, String body, int positiveRes, int negativeRes) {
            this.title = title;
            this.body = body;
            this.positiveRes = positiveRes;
            this.negativeRes = negativeRes;
        }
    }

    private BimDialogListener listener;
    /**
     * Set to true when the window shows and not reset by this class, so isShown stays true after
     * the dialog is dismissed.
     */
    private boolean shown;

    /**
     * Title and body are put as strings under keys named -resource. No negative key is put, so
     * getInt returns 0 and no negative button is built.
     */
    public static BimErrorDialogFragment newInstance(String title, String body, int positiveRes) {
        BimErrorDialogFragment dialog = new BimErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("BimDialogFragment-titiel-resource", title);
        args.putString("BimDialogFragment-boody-resource", body);
        args.putInt("BimDialogFragment-pos-button-resource", positiveRes);
        dialog.setArguments(args);
        return dialog;
    }

    public static BimErrorDialogFragment newInstance(String title, String body, int positiveRes, int negativeRes) {
        BimErrorDialogFragment dialog = new BimErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("BimDialogFragment-titiel-resource", title);
        args.putString("BimDialogFragment-boody-resource", body);
        args.putInt("BimDialogFragment-pos-button-resource", positiveRes);
        args.putInt("BimDialogFragment-neg-button-resource", negativeRes);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ErrorDialogParams params = getParams();

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_layout, null);
        TextView titleTextView = (TextView) dialogView.findViewById(R.id.textViewSaveCard);
        TextView bodyTextView = (TextView) dialogView.findViewById(R.id.textViewSaveCard2);
        // The layout's input field is hidden because error dialogs take no text.
        EditText inputField = (EditText) dialogView.findViewById(R.id.editTextSaveCard);
        inputField.setVisibility(View.GONE);

        titleTextView.setTypeface(TypefaceUtil.getTitleTypeface(getActivity()));
        bodyTextView.setTypeface(TypefaceUtil.getTextTypeface(getActivity()));
        inputField.setTypeface(TypefaceUtil.getInputTypeface(getActivity()));
        inputField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        titleTextView.setText(params.title);
        bodyTextView.setText(params.body);

        // The AlertDialog dismisses itself after this handler returns, so the listener sees
        // onPositive followed by onDismiss.
        builder.setPositiveButton(params.positiveRes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                if (listener != null) {
                    // Give the listener a chance to do something before the dialog is dismissed.
                    listener.onPositive();
                } else {
                    // Without a listener the click only closes the dialog; the log line also needs
                    // both debug and logging enabled.
                    if (loggingEnabled) {
                        Log.e("BimErrorDialogFragment", "No listener set in BimErrorDialogFragment");
                    }
                }
            }
        });

        // Only a nonzero label id adds the second button; the three-argument factory leaves it at
        // 0.
        if (params.negativeRes != 0) {
            builder.setNegativeButton(params.negativeRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        listener.onNegative();
                    }
                }
            });
        }

        builder.setView(dialogView);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Fires when the window appears, which is the moment isShown starts reporting true.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                shown = true;
            }
        });
        return dialog;
    }

    public void setListener(BimDialogListener listener) {
        this.listener = listener;
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Uses the same keys as the factories; missing strings read as null and missing ints as 0.
     */
    public ErrorDialogParams getParams() {
        return new ErrorDialogParams(
                getArguments().getString("BimDialogFragment-titiel-resource"),
                getArguments().getString("BimDialogFragment-boody-resource"),
                getArguments().getInt("BimDialogFragment-pos-button-resource"),
                getArguments().getInt("BimDialogFragment-neg-button-resource"));
    }

    /**
     * Runs for every dismissal, whether after a button click or after a cancel via back, so
     * onDismiss follows onPositive or onNegative.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
