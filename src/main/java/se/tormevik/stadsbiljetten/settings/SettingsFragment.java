/*
 * Builds and drives the settings screen: onCreateView inflates the layout and sets up the toolbar,
 * and the list is built in onActivityCreated and built again on each onResume, so the summaries
 * and the PIN switch reflect the current preferences. The list order made in buildItems is the
 * order that SettingsAdapter relies on. Clicks are routed by comparing a row's title with the
 * titles resolved during the build, so those fields must be filled before any click. A language
 * choice saves the setting, updates the resources' locale and restarts the host activity.
 */
package se.tormevik.stadsbiljetten.settings;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.klarna.ondemand.Context;

import java.util.ArrayList;
import java.util.Locale;

import se.tormevik.stadsbiljetten.AboutActivity;
import se.tormevik.stadsbiljetten.MaterialPreferencesActivity;
import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.RegisterActivity;
import se.tormevik.stadsbiljetten.SetEmailActivity;
import se.tormevik.stadsbiljetten.TabbedActivity;
import se.tormevik.stadsbiljetten.TicketPurchaseCardAuthActivity;
import se.tormevik.stadsbiljetten.bimguide.GuidePagerActivity;
import se.tormevik.stadsbiljetten.fragment.AnimationFreeFragment;
import se.tormevik.stadsbiljetten.dialogs.BimDialogFragment;
import se.tormevik.stadsbiljetten.dialogs.BimDialogListener;
import se.tormevik.stadsbiljetten.migration.PreferenceStore;
import se.tormevik.stadsbiljetten.migration.SessionHelper;
import se.tormevik.stadsbiljetten.service.TicketHandler;

/**
 * Fragment for settings. Used by {@link TabbedActivity}.
 * 
 */
public class SettingsFragment extends AnimationFreeFragment implements AdapterView.OnItemClickListener {

	/**
	 * Each pair holds a flag drawable id and a language-name string id. The pairs serve as rows in
	 * the language dialog and also choose the language summary shown in the list.
	 */
	private final static Pair<Integer, Integer> swedishFlag = new Pair<Integer, Integer>(R.drawable.flag_sweden,
			R.string.preference_about_app_language_swedish);
	private final static Pair<Integer, Integer> englishFlag = new Pair<Integer, Integer>(R.drawable.flag_england,
			R.string.preference_about_app_language_english);
	private final static Pair<Integer, Integer> germanFlag = new Pair<Integer, Integer>(R.drawable.flag_germany, R.string.preference_about_app_language_german);

	/**
	 * These titles are resolved in populateList and compared with the clicked row's title in
	 * onItemClick. Matching goes by text, so two items with identical text would both go to the
	 * first matching branch.
	 */
	private String registerPhoneTitle;
	private String changeEmailTitle;
	private String paymentSettingsTitle;
	private String deleteTicketsTitle;
	private String showTermsTitle;
	private String languageTitle;
	private String aboutListTitle;
	private String appGuideTitle;
	private String pinProtectionTitle;
	private ArrayList<Pair<Integer, Integer>> languages;
	private String travelPlannerTitle;

	/**
	 * Set in onCreateView; setupToolbar and populateList look up their views through it.
	 */
	private View rootView;

	/**
	 * The order of steps matters: the language and a refresh flag are saved, then the locale in
	 * the current resources is replaced, then the activity is restarted. For example, "de" becomes
	 * a Locale with language "de". The restart starts the same activity class with an extra asking
	 * it to open settings, finishes the old instance first, and passes zero transition animations
	 * so the swap looks instant.
	 */
	private void changeLanguage(String language) {
		Locale locale = new Locale(language);
		PreferenceStore.setApplicationLanguage(getActivity(), language);

		PreferenceStore.setNeedsToRefreshActivity(getActivity(), true);

		Resources resources = getActivity().getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		Configuration config = resources.getConfiguration();
		config.locale = locale;
		resources.updateConfiguration(config, dm);

		// Restart the current activity with the new configuration
		Intent intent = new Intent(getActivity(), getActivity().getClass());
		intent.putExtra("opensettingsonlanguagechange", true);
		getActivity().finish();
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(0, 0);
	}

	private void setupToolbar() {

		// The casts below require the host to be a TabbedActivity that is also an
		// AppCompatActivity; any other host fails with a ClassCastException.
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.ticket_list_menu_preferences));
		((TabbedActivity) getActivity()).setToolbarTypeface(toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		toolbar.setVisibility(View.VISIBLE);
		toolbar.setNavigationIcon(R.drawable.ic_action_cancel);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close icon acts like the back button, so the host decides what leaving
				// settings means.
				getActivity().onBackPressed();
			}
		});

		// From API 19 onward a placeholder view fills the status bar area; on older versions it is
		// removed.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			rootView.findViewById(R.id.mockedStatusbar).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.mockedStatusbar).setVisibility(View.GONE);
		}
	}

	private void populateList() {
		ListView listView = (ListView) rootView.findViewById(android.R.id.list);

		// Titles are resolved before buildItems runs, because buildItems reads these fields.
		// Resolving them again on every call also picks up the current locale.
		registerPhoneTitle = getString(R.string.preference_register_new_phone_title);
		changeEmailTitle = getString(R.string.preference_change_email_title);
		deleteTicketsTitle = getString(R.string.preference_delete_all_used_tickets);
		paymentSettingsTitle = getString(R.string.preference_paymentSettings_PaymentSettings);
		pinProtectionTitle = getString(R.string.preference_paymentSettings_PINCodeProtection);
		showTermsTitle = getString(R.string.preference_show_terms);
		languageTitle = getString(R.string.preference_about_app_language);
		aboutListTitle = getString(R.string.preference_about_list_item);
		appGuideTitle = getString(R.string.preference_about_app_guide);
		travelPlannerTitle = getString(R.string.preference_download_travelplanner);

		// A fresh list is built on each call, so repeated calls from onActivityCreated and
		// onResume do not add duplicates. The order here, Swedish, English, German, is the row
		// order in the language dialog.
		languages = new ArrayList<Pair<Integer, Integer>>();
		languages.add(swedishFlag);
		languages.add(englishFlag);
		languages.add(germanFlag);

		// Each call sets a new adapter, so the rows bind again from the newly built items.
		listView.setAdapter(new SettingsAdapter(this, getActivity(), R.layout.row_prefs, buildItems()));
		listView.setOnItemClickListener(this);
	}

	/**
	 * The order here sets the positions that SettingsAdapter checks. The payment and PIN rows have
	 * empty summaries.
	 */
	private ArrayList<ListItem> buildItems() {
		ArrayList<ListItem> items = new ArrayList<ListItem>();

		items.add(new ListItem(registerPhoneTitle, getString(R.string.preference_register_new_phone_summary)));
		items.add(new ListItem(changeEmailTitle, getString(R.string.preference_change_email_summary)));
		items.add(new ListItem(deleteTicketsTitle, getString(R.string.preference_delete_all_used_tickets_summary)));
		items.add(new ListItem(paymentSettingsTitle, ""));
		items.add(new ListItem(pinProtectionTitle, ""));

		String summary;

		// Picks the summary from the stored language code: "sv" shows the Swedish name, "de" shows
		// the German name, and any other value shows the English name.
		if (PreferenceStore.getApplicationLanguage(getActivity()).equals("sv"))
			summary = getActivity().getString(swedishFlag.second);
		else if (PreferenceStore.getApplicationLanguage(getActivity()).equals("de"))
			summary = getActivity().getString(germanFlag.second);
		else
			summary = getActivity().getString(englishFlag.second);

		items.add(new ListItem(languageTitle, summary));
		items.add(new ListItem(showTermsTitle, getString(R.string.preference_show_terms_summary)));
		items.add(new ListItem(appGuideTitle, getString(R.string.preference_about_app_guide_desc)));
		items.add(new ListItem(aboutListTitle, getString(R.string.preference_about_list_item_desc)));
		items.add(new ListItem(travelPlannerTitle, getString(R.string.preference_download_travelplanner_desc)));

		return items;
	}

	private void openPlayStore() {
		// First tries the store app's market scheme. If no installed app can handle it,
		// ActivityNotFoundException is thrown and the same listing opens as a web page instead.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=se.fskab.android.reseplaneraren")));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=se.fskab.android.reseplaneraren")));
		}
	}

	private void showLanguageDialog() {

		// A plain dialog with no title bar, built here on every call.
		final Dialog dialog = new Dialog(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View root = inflater.inflate(R.layout.dialog_settings_language_layout, null);
		ListView listView = (ListView) root.findViewById(R.id.dialogListView);

		listView.setAdapter(new LanguageAdapter(getActivity(), R.layout.dialog_settings_language_row, languages));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The choice is matched by the string id in the pair, not by row position, so
				// reordering the language list does not change which code is applied. An unknown
				// id changes nothing, but the dialog is still dismissed.
				if (languages.get(position).second == R.string.preference_about_app_language_english) {
					changeLanguage("en");
				} else if (languages.get(position).second == R.string.preference_about_app_language_swedish) {
					changeLanguage("sv");
				} else if (languages.get(position).second == R.string.preference_about_app_language_german) {
					changeLanguage("de");
				}
				dialog.dismiss();

			}
		});

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		dialog.show();
	}

	private void showDeleteTicketsDialog() {
		// A confirmation dialog with title, body and two button texts; only the positive answer
		// deletes anything.
		final BimDialogFragment dialog = BimDialogFragment.newInstance(R.string.ticket_list_consumed_dialog_title_all_str,
				R.string.ticket_list_consumed_dialog_boody_all_str, R.string.ticket_list_consumed_dialog_positive_button_str,
				R.string.ticket_list_consumed_dialog_negative_button_str);
		dialog.setListener(new BimDialogListener() {

			@Override
			public void onPositive() {

				// Removes consumed tickets through the shared ticket handler instance, then closes
				// the dialog.
				TicketHandler.getInstance(getActivity()).removeConsumedTickets();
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

	private void openUserAgreement() {

		// Opens the registration screen with an action that asks it to show the last accepted user
		// agreement, flagged as opened from settings.
		Intent intent = new Intent(getActivity(), RegisterActivity.class);
		intent.putExtra("fromSettings", true);
		intent.setAction("se.tormevik.stadsbiljetten.show_last_accepted_user_agreement");
		getActivity().startActivity(intent);
	}

	private void openSetEmail() {
		Intent intent = new Intent(getActivity(), SetEmailActivity.class);
		getActivity().startActivity(intent);
	}

	private void openPaymentSettings() {

		// The session is cleared before the payment preferences screen opens, and that screen gets
		// the stored payment user token. A negative request code means Android delivers no result
		// back, so this acts like a plain start.
		SessionHelper.clearSession(getActivity());

		Intent intent = new Intent(getActivity(), MaterialPreferencesActivity.class);
		intent.putExtra("userToken", PreferenceStore.getKlarnaUserToken(getActivity()));
		getActivity().startActivityForResult(intent, -1);
	}

	/**
	 * Opens the registration screen with the action for registering a new phone number, flagged as
	 * opened from settings.
	 */
	public void openRegisterPhone() {

		Intent intent = new Intent(getActivity(), RegisterActivity.class);
		intent.putExtra("fromSettings", true);
		intent.setAction("se.tormevik.stadsbiljetten.register_new_phonenumber");

		getActivity().startActivity(intent);
	}

	public void openAbout() {
		Intent intent = new Intent(getActivity(), AboutActivity.class);
		getActivity().startActivity(intent);
	}

	/**
	 * Public because the PIN switch in SettingsAdapter calls it; the extra tells the card
	 * authorisation screen it was opened from settings.
	 */
	public void openCardAuth() {
		Intent intent = new Intent(getActivity(), TicketPurchaseCardAuthActivity.class);
		intent.putExtra("openedFromSettings", true);
		getActivity().startActivity(intent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The list is built here and again in onResume, so on first display it is built twice.
		populateList();

		// A stored payment API key, if present and not empty, is set on the payment SDK's context;
		// TextUtils.isEmpty also treats null as empty.
		String storedKey = PreferenceStore.getKlarnaApiKey(getActivity());
		if (!TextUtils.isEmpty(storedKey))
			Context.setApiKey(storedKey);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView must be set before setupToolbar, which finds the toolbar through it.
		rootView = inflater.inflate(R.layout.settings_fragment, container, false);

		setupToolbar();

		return rootView;
	}

	/**
	 * Plain title and summary pair for one settings row. Its title also serves as the key that
	 * onItemClick uses to route a click.
	 */
	public static class ListItem {
		public ListItem(String title, String summary) {
			this.title = title;
			this.summary = summary;
		}

		private String title;
		private String summary;

		public String getTitle() {
			return title;
		}

		public String getSummary() {
			return summary;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item comes from the adapter's getItem, so it is the ListItem built for this
		// position.
		final ListItem listItem = (ListItem) parent.getItemAtPosition(position);
		String title = listItem.getTitle();

		if (title.equals(registerPhoneTitle)) {
			openRegisterPhone();
		} else if (title.equals(changeEmailTitle)) {
			openSetEmail();
		} else if (title.equals(paymentSettingsTitle)) {
			if (!PreferenceStore.getKlarnaUserToken(getActivity()).isEmpty())
				openPaymentSettings();
		} else if (title.equals(deleteTicketsTitle)) {
			showDeleteTicketsDialog();
		} else if (title.equals(appGuideTitle)) {
			getActivity().startActivity(new Intent(getActivity(), GuidePagerActivity.class));
		} else if (title.equals(showTermsTitle)) {
			openUserAgreement();
		} else if (title.equals(aboutListTitle)) {
			openAbout();
		} else if (title.equals(languageTitle)) {
			showLanguageDialog();
		} else if (title.equals(travelPlannerTitle)) {
			// Titles that match no branch do nothing. The PIN row is one of them; it reacts only
			// through its switch.
			openPlayStore();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Building the list again picks up preference changes made on screens opened from here,
		// such as the PIN state or the payment token.
		populateList();
	}

}
