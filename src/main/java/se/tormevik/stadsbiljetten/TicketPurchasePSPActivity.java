/*
 * Hosts a payment provider web page in a fragment and reports the outcome to the activity that
 * started it. onCreate sets up the toolbar, keyboard padding and progress overlay, then reads the
 * page URL from the intent extras and shows it in a web view fragment. Through PspCallback, result
 * code 21 acts like back and finishes with result 90, any other code finishes with result 80, and
 * progress visibility toggles the overlay. In debug builds a toolbar menu lets the card-type icons
 * send prefilled key sequences to the page.
 */
package se.tormevik.stadsbiljetten;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.fragment.TicketPurchaseWebViewFragment;
import se.tormevik.stadsbiljetten.migration.KeyboardPaddingHelper;

public class TicketPurchasePSPActivity extends TabbedActivity implements PspCallback {
	private static String logTag = "TicketPurchasePSPActivity";
	/**
	 * Debug logging needs both the debug flag and the logging flag on.
	 */
	private static final boolean debugEnabled = AppConfig.debug && AppConfig.logEnabled;

	private TicketPurchaseWebViewFragment webFragment;
	/**
	 * Stays null until onCreate finds the view, so setProgressVisible calls before then do
	 * nothing.
	 */
	private View progressLayout = null;

	private void showPspPage(String uri) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		webFragment = TicketPurchaseWebViewFragment.newInstance(uri);
		fragmentTransaction.replace(R.id.ticket_purchase_psp_activity_bim_fragment_content, webFragment, "TicketPurchaseWebViewFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	private void finishPspPage() {
		// Result 80 tells the caller the payment page finished; back or cancel uses 90 instead.
		setResult(80);
		finish();
		overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
	}

	@Override
	public void onResultCode(int resultCode) {
		if (resultCode == 21) {
			onBackPressed();
		} else {
			finishPspPage();
		}
	}

	@Override
	public void setProgressVisible(boolean visible) {
		if (progressLayout != null) {
			if (visible) {
				progressLayout.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE hides the overlay but keeps its layout space, unlike GONE.
				progressLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back always closes the whole activity with result 90 rather than popping the fragment
		// back stack.
		setResult(90);
		finish();
		overridePendingTransition(R.anim.stay, R.anim.slide_out_bottom);
	}
	
	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (debugEnabled) {
			Log.d(logTag, "onCreate:" + savedInstanceState);
		}
		setContentView(R.layout.ticket_purchase_psp_activity);
		Toolbar toolbar = setupToolbar(R.string.ticket_purchase_new_credit_card_name_title);
		toolbar.setNavigationIcon(R.drawable.ic_action_cancel);
		if (AppConfig.debug) {
			// Debug-only hint telling the tester to tap the card number field and pick a card type
			// in the toolbar to paste test input.
			Toast.makeText(this, "Klicka p\u00e5 kortnummer f\u00e4ltet och v\u00e4lj en korttyp ovan f\u00f6r att snabb-klistra in!", Toast.LENGTH_LONG).show(); 
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {			
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					boolean doConsume = true;
					// The Visa item sends the first key sequence and the Mastercard item the
					// second; other items return false so default handling runs.
					if (menuItem.getItemId() == R.id.ic_visa || menuItem.getItemId() == R.id.ic_mastercard) {
						if (menuItem.getItemId() == R.id.ic_visa)
							webFragment.sendFirstKeySequence();
						else
							webFragment.sendSecondKeySequence();
					} else {
						doConsume = false;
					}
					return doConsume;
				}
			});
		}

		KeyboardPaddingHelper helper = new KeyboardPaddingHelper(TicketPurchasePSPActivity.this, findViewById(android.R.id.content));
		helper.attachLayoutListener();
		progressLayout = findViewById(R.id.ticket_purchase_psp_activity_bim_fragment_progressBarLayout);
		// Start PSP page
		Intent intent = this.getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Bundle.getString returns null when the URL key is missing, so the fragment would
				// then get a null URI.
				showPspPage(bundle.getString(getString(R.string.bundle_psp_url_key)));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The debug menu is inflated only in debug builds; returning false shows no menu at all.
		if (AppConfig.debug) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.psp_debug_menu, menu);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (debugEnabled) {
			Log.d(logTag, "onPause");
		}
	}
}
