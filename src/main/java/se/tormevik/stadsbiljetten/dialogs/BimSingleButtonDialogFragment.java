/*
 * Shows a one-button dialog in the shared custom layout, with title, body and button label all
 * given as string resource ids stored in the fragment arguments. The button click calls the
 * listener's onPositive, after which the AlertDialog closes and onDismiss reaches the listener as
 * well. The layout's input field is hidden.
 */
package se.tormevik.stadsbiljetten.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import se.tormevik.stadsbiljetten.R;
import se.cytatia.resourceutil.TypefaceUtil;

/**
 * Wrapper class for showing BIM-dialogs in the app.
 */
public class BimSingleButtonDialogFragment extends BimBaseDialogFragment {

    /**
     * Holds the resource ids read back from the arguments; getParams makes a new one on each call.
     */
    private static class SingleButtonParams {

        private int titleRes, bodyRes, positiveRes;

        public SingleButtonParams(int titleRes, int bodyRes, int positiveRes) {
            this.titleRes = titleRes;
            this.bodyRes = bodyRes;
            this.positiveRes = positiveRes;
        }
    }


    private BimDialogListener listener;

    /**
     * All three ids are put, so getParams finds every key; each must be a valid string resource,
     * since onCreateDialog passes them to setText and the builder.
     */
    public static BimSingleButtonDialogFragment newInstance(int title, int body, int positiveRes) {
        BimSingleButtonDialogFragment dialog = new BimSingleButtonDialogFragment();
        Bundle args = new Bundle();
        args.putInt("BimDialogFragment-titiel-resource", title);
        args.putInt("BimDialogFragment-boody-resource", body);
        args.putInt("BimDialogFragment-pos-button-resource", positiveRes);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        SingleButtonParams params = getParams();

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_layout, null);
        TextView titleTextView = (TextView) dialogView.findViewById(R.id.textViewSaveCard);
        TextView bodyTextView = (TextView) dialogView.findViewById(R.id.textViewSaveCard2);
        EditText inputField = (EditText) dialogView.findViewById(R.id.editTextSaveCard);
        inputField.setVisibility(View.GONE);

        titleTextView.setTypeface(TypefaceUtil.getTitleTypeface(getActivity()));
        bodyTextView.setTypeface(TypefaceUtil.getTextTypeface(getActivity()));
        inputField.setTypeface(TypefaceUtil.getInputTypeface(getActivity()));
        inputField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        titleTextView.setText(params.titleRes);
        bodyTextView.setText(params.bodyRes);

        // No negative button is added, so this button and the back key are the only ways to close
        // the dialog.
        builder.setPositiveButton(params.positiveRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Give the listener a chance to do something before the dialog is dismissed.
                if (listener != null) {
                    listener.onPositive();
                }
            }
        });
        builder.setView(dialogView);
        Dialog dialog = builder.create();
        // Outside touches don't close it, but back still cancels and then dismisses.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Kept only in the field, so a fragment recreated by the system has no listener until this is
     * called again.
     */
    public void setListener(BimDialogListener listener) {
        this.listener = listener;
    }

    public SingleButtonParams getParams() {
        return new SingleButtonParams(
                getArguments().getInt("BimDialogFragment-titiel-resource"),
                getArguments().getInt("BimDialogFragment-boody-resource"),
                getArguments().getInt("BimDialogFragment-pos-button-resource"));
    }

    /**
     * Called on every dismissal, after the button's onPositive or after a cancel.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
