/*
 * Shows one OK dialog built from the title and message extras when started with the action
 * BimGlobalDialogActivity.ACTION_SHOW_DIALOG, and finishes once the dialog is confirmed or
 * dismissed. With any other action, no action, or an empty extra, nothing is shown and the
 * activity is left open.
 */
package se.tormevik.stadsbiljetten;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import se.tormevik.stadsbiljetten.dialogs.BimDialogListener;
import se.tormevik.stadsbiljetten.dialogs.BimErrorDialogFragment;

public class BimGlobalDialogActivity extends TicketArchiveLauncherActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d("BimGlobalDialogActivity", "BimGlobalDialogActivity onCreate - intent: " + getIntent()); 
		
		final Intent intent = getIntent();
		if (intent.getAction() != null)
		{
			if (intent.getAction().equals("BimGlobalDialogActivity.ACTION_SHOW_DIALOG")) {
				showDialog(intent);
			}
		}
	}

	private void showDialog(Intent intent) {
		final String title = intent.getStringExtra("title");
		final String message = intent.getStringExtra("message");
		
		// Both extras must be non-empty; otherwise only a log line is written.
		if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(message))
		{
			
			final BimErrorDialogFragment dialog = BimErrorDialogFragment.newInstance(title, message, R.string.dialog_default_ok, 0);
			dialog.setListener(new BimDialogListener() {
	
				@Override
				public void onPositive() {
					dialog.dismiss();
					BimGlobalDialogActivity.this.finish();
				}
				
				@Override
				public void onNegative() {
					
				}
				
				@Override
				public void onDismiss() {
					BimGlobalDialogActivity.this.finish();
				}
			});
			// FragmentManager can refuse to show a dialog with IllegalStateException, for example
			// after state has been saved; it is logged and the activity stays open.
			try {
				dialog.show(getSupportFragmentManager(), "Global dialog ");
			} catch (IllegalStateException e) {
				Log.d("BimGlobalDialogActivity", "Can't show global dialog - IllegalStateException");
				e.printStackTrace();
			}
		} else {
	 		Log.i("BimGlobalDialogActivity", "Empty or null parameters in dialog - title: \"" + title + "\" message: \"" + message);
		} 
	}
	
	
}
