/*
 * Hosts CardListFragment under a toolbar titled from card_list_title_str. The ButtonStateListener
 * callbacks are empty here, so progress, button-state and result-code notifications sent to this
 * activity change nothing, and the options menu is shown with no items added.
 */
package se.tormevik.stadsbiljetten;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.widget.Button;

import se.tormevik.stadsbiljetten.fragment.CardListFragment;

public class CardListActivity extends TabbedActivity implements ButtonStateListener {
	
	private FragmentManager fragmentManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_list_activity);
		
		fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// replace clears any fragment already in card_list_main before adding the new one.
		transaction.replace(R.id.card_list_main, new CardListFragment());
		transaction.commit();
		setupToolbar(R.string.card_list_title_str);
	}
	
	@Override
	public void setProgressVisible(boolean b) {}
	@Override
	public void setButtonEnabled(boolean b, Button button) {}
	@Override
	public void onResultCode(int resultCode) {}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
