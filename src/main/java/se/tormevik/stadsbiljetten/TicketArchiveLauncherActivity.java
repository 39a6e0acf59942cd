/*
 * Base activity that, on creation, registers itself with the shared app configuration and applies
 * the stored application language, and wraps its base context for Calligraphy font handling.
 * Subclasses call openTicketArchive to start the ticket archive screen for a result, asking it to
 * show page 1.
 */
package se.tormevik.stadsbiljetten;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.language.LanguageUpdater;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.cytatia.location.LocationActivity;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TicketArchiveLauncherActivity extends LocationActivity {
	
	protected void openTicketArchive()
	{
		Intent ticketArchiveIntent = new Intent(this, TicketArchiveActivity.class);
		ticketArchiveIntent.setAction("se.cytatia.intent.action.ticketarchive");
		ticketArchiveIntent.putExtra("page_to_show", 1);
		// The archive's result comes back through onActivityResult with request code 1.
		startActivityForResult(ticketArchiveIntent, 1);
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Applies the default font that BimApplication configures.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Make sure setup is done
		AppConfig.getInstance().setAppContext(this);

		// Setup translation
		LanguageUpdater.setLanguage(this, PreferenceStore.getApplicationLanguage(this));
	}
}
