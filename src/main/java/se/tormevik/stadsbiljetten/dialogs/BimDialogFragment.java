/*
 * Builds a custom-layout alert dialog. Its title, body, button labels and optional hint come from
 * the fragment arguments, which the static factories write under fixed keys and getParams reads
 * back on each call. onCreateDialog inflates the layout, styles its views and picks literal text
 * over resource ids. onStart then rebinds the button clicks so they reach the BimDialogListener
 * without closing the dialog. Cancellation is reported to the listener as onDismiss.
 */
package se.tormevik.stadsbiljetten.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import se.tormevik.stadsbiljetten.R;
import se.cytatia.resourceutil.TypefaceUtil;

/**
 * Wrapper class for showing BIM-dialogs in the app.
 */
public class BimDialogFragment extends BimBaseDialogFragment
{
	/**
	 * Snapshot of the argument values, where a resource id is 0 and a string is null when its key
	 * was never put.
	 */
	private static class DialogParams {

		private int titleRes;
		private int bodyRes;
		private int positiveRes;
		private int negativeRes;
		private int hintRes;
		private String titleText;

		private String	bodyText;

		public DialogParams(int titleRes_, int bodyRes_, int positiveRes_, int negativeRes_, int hintRes_, String titleText_, String bodyText_)
		{
			titleRes = titleRes_;
			bodyRes = bodyRes_;
			positiveRes = positiveRes_;
			negativeRes = negativeRes_;
			hintRes = hintRes_;

			titleText = titleText_;
			bodyText = bodyText_;
		}
	}

	/**
	 * Assigned in onCreateDialog; the delayed keyboard task reads it half a second later.
	 */
	private EditText inputField;
	private BimDialogListener listener;
	/**
	 * Decides in onCreateDialog whether the input field is visible and the keyboard is forced
	 * open.
	 */
	private boolean		showInput;

	/**
	 * Resource-only variant: no string keys are put, so getParams returns null strings and
	 * onCreateDialog uses titleRes and bodyRes.
	 */
	public static BimDialogFragment newInstance(int titleRes, int bodyRes, int positiveRes, int negativeRes)
	{
		BimDialogFragment dialog = new BimDialogFragment();
		Bundle args = new Bundle();
		args.putInt("BimDialogFragment-titiel-resource", titleRes);
		args.putInt("BimDialogFragment-boody-resource", bodyRes);
		args.putInt("BimDialogFragment-pos-button-resource", positiveRes);
		args.putInt("BimDialogFragment-neg-button-resource", negativeRes);

		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * The body goes in under the string key, which onCreateDialog prefers whenever it is
	 * non-empty; the body resource key stays absent and reads as 0.
	 */
	public static BimDialogFragment newInstance(int titleRes, String bodyText, int positiveRes, int negativeRes)
	{
		BimDialogFragment dialog = new BimDialogFragment();
		Bundle args = new Bundle();
		args.putInt("BimDialogFragment-titiel-resource", titleRes);
		args.putString("BimDialogFragment-boody-string", bodyText);
		args.putInt("BimDialogFragment-pos-button-resource", positiveRes);
		args.putInt("BimDialogFragment-neg-button-resource", negativeRes);

		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Both texts are literal strings, and onCreateDialog shows them as long as they are non-empty.
	 */
	public static BimDialogFragment newInstance(String titleText, String bodyText, int positiveRes, int negativeRes)
	{
		BimDialogFragment dialog = new BimDialogFragment();
		Bundle args = new Bundle();
		args.putString("BimDialogFragment-title-string", titleText);
		args.putString("BimDialogFragment-boody-string", bodyText);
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
		// Read once here; onStart reads the arguments again through getParams.
		DialogParams params = getParams();

		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_layout, null);
		TextView titleTextView = (TextView) dialogView.findViewById(R.id.textViewSaveCard);
		TextView bodyTextView = (TextView) dialogView.findViewById(R.id.textViewSaveCard2);
		inputField = (EditText) dialogView.findViewById(R.id.editTextSaveCard);

		titleTextView.setTypeface(TypefaceUtil.getTitleTypeface(getActivity()));
		bodyTextView.setTypeface(TypefaceUtil.getTextTypeface(getActivity()));
		inputField.setTypeface(TypefaceUtil.getInputTypeface(getActivity()));
		inputField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		// A hint id of 0 means no hint, which is what getInt returns when the hint key is absent
		// from the arguments.
		if (params.hintRes != 0) {
			inputField.setHint(params.hintRes);
		}

		if (showInput)
		{
			inputField.setVisibility(View.VISIBLE);

			// Force the keyboard to open after a short delay
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Runs 500 ms after onCreateDialog on the looper of the thread that made the
					// Handler; SHOW_FORCED opens the keyboard for the window holding inputField,
					// then focus moves to the field.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInputFromWindow(inputField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
					inputField.requestFocus();
				}
			}, 500);
		}
		else
		{
			// GONE also removes the field from layout, so no empty gap is left between body and
			// buttons.
			inputField.setVisibility(View.GONE);
		}

		// TextUtils.isEmpty treats null and "" alike, so a missing string falls to the resource
		// id; e.g. newInstance(titleRes, "Card saved", ok, 0) shows titleRes as title and "Card
		// saved" as body.
		if (!TextUtils.isEmpty(params.titleText)) {
			titleTextView.setText(params.titleText);
		} else {
			titleTextView.setText(params.titleRes);
		}
		if (!TextUtils.isEmpty(params.bodyText)) {
			bodyTextView.setText(params.bodyText);
		} else {
			bodyTextView.setText(params.bodyRes);
		}

		// The no-op handler only makes the builder create the button with this label; the real
		// click handling replaces it in onStart.
		builder.setPositiveButton(params.positiveRes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// Click handling is set up in onStart()
			}
		});

		// A negativeRes of 0 leaves out the second button; onStart checks the same condition
		// before touching it, so both checks must stay in step.
		if (params.negativeRes > 0)
		{
			builder.setNegativeButton(params.negativeRes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Click handling is set up in onStart()
				}
			});
		}
		builder.setView(dialogView);
		Dialog dialog = builder.create();
		// Touching outside does nothing, but the back key still cancels and reaches onCancel.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * The listener is held only in this field, not in the arguments, so a fragment recreated by
	 * the system has none until this is called again.
	 */
	public void setListener(BimDialogListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Builds a new DialogParams from the arguments on each call; the key strings must match the
	 * factories exactly, spelling included.
	 */
	public DialogParams getParams()
	{
		return new DialogParams(
				getArguments().getInt("BimDialogFragment-titiel-resource"),
				getArguments().getInt("BimDialogFragment-boody-resource"),
				getArguments().getInt("BimDialogFragment-pos-button-resource"),
				getArguments().getInt("BimDialogFragment-neg-button-resource"),
				getArguments().getInt("BimDialogFragment-hint-resource"),
				getArguments().getString("BimDialogFragment-title-string"),
				getArguments().getString("BimDialogFragment-boody-string"));
	}

	/**
	 * Only cancellation, such as the back key, reports onDismiss here; button clicks don't close
	 * the dialog and so never arrive here.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		if (listener != null)
		{
			listener.onDismiss();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Setting the button click listeners here replaces the default dismiss-on-click behaviour.
		final AlertDialog dialog = (AlertDialog) getDialog();
		// getDialog is null when the fragment shows no dialog, and then no handlers are set.
		if (dialog != null)
		{
			// Calls onPositive and leaves the dialog open, so closing it is up to the listener or
			// the caller.
			Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (listener != null)
					{
						listener.onPositive();
					}
				}
			});
			if(getParams().negativeRes > 0) {
				Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
				negativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onNegative();
						}
					}
				});
			}
		}
	}
}
