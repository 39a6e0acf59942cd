/*
 * Keeps the app's current language and a cache of localized UI strings in static fields shared by
 * the whole process. setLanguage validates the code, falls back to "sv", rewrites the locale in
 * the application's Resources configuration, and only then reloads the cached error titles and
 * ticket-type names from string resources. As a result the getters return text in the new
 * language. Until the first setLanguage call the error strings hold their Swedish defaults and the
 * ticket-type names are null.
 */
package se.tormevik.stadsbiljetten.language;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import java.util.Locale;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.config.AppConfig;

public class LanguageUpdater {

    /**
     * Holds "en", the language part of the English locale.
     */
    public static final String englishLanguageCode = Locale.ENGLISH.getLanguage();

	/**
	 * Evaluated once when the class loads, so later changes to the config flags do not affect
	 * logging here.
	 */
	private static final boolean debugLogging = (AppConfig.debug && AppConfig.logEnabled);

	private static String currentLanguage = "sv";

	//Localized strings
	private static String communicationErrorTitle = "Kommunikationsfel";
	private static String errorBody = "Vänligen försök igen.";
	private static String internalErrorTitle = "Internt fel";
	private static String invalidResponseTitle = "Felaktigt svar från server";
	private static String ticketTypeAdult;
	private static String ticketTypeChild;
	private static String ticketTypeDuo;
	private static String ticketTypeYouStuSen;
	private static String ticketTypeSchoolChild;

	public static String getLanguage() {
		return currentLanguage;
	}

	/**
	 * The context is used only to reach the application context, so the locale change applies
	 * app-wide rather than to a single activity.
	 */
	public static void setLanguage(Context context, String language) {
		
		// The check compares against lowercase two-letter ISO 639 codes. So "en" passes, while
		// "EN" or "sv_SE" fall back to "sv".
		if (!isSupportedLanguage(language)) {
			if (debugLogging) {
				Log.e("LanguageUpdater", "Language parameter does not represent a supported language: " + language);
			}
			language = "sv";
		}

		currentLanguage = language;
		
		Context applicationContext = context.getApplicationContext();

		Locale locale = new Locale(language);
		
		Resources resources = applicationContext.getResources();
		Configuration configuration = resources.getConfiguration();
		configuration.locale = locale;
		// Must run before the two load calls, because resources.getString resolves against this
		// updated configuration.
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		
		loadErrorMessages(resources);
		loadTicketTypes(resources);
	}

	private static void loadTicketTypes(Resources resources) {
		ticketTypeAdult = resources.getString(R.string.ticket_types_adult);
		ticketTypeChild = resources.getString(R.string.ticket_types_child);
		ticketTypeDuo = resources.getString(R.string.ticket_types_duo);
		ticketTypeYouStuSen = resources.getString(R.string.ticket_types_you_stu_sen);
		ticketTypeSchoolChild = resources.getString(R.string.ticket_types_school_child);
	}

	/**
	 * Linear scan of Locale.getISOLanguages. Null or empty input never matches and yields false.
	 */
	private static boolean isSupportedLanguage(String language) {
		
		boolean supportedLanguage = false;

		String[] availableLanguages = Locale.getISOLanguages();

		for (String lang : availableLanguages) {
		
			if (lang.equals(language)) {
				supportedLanguage = true;
				break;
			}
		}

		return supportedLanguage;
	}

	public static String getCommunicationErrorTitle() {
		return communicationErrorTitle;
	}

	private static void loadErrorMessages(Resources resources) {

		communicationErrorTitle = resources.getString(R.string.default_communication_error_title);
		errorBody = resources.getString(R.string.default_error_body);
		internalErrorTitle = resources.getString(R.string.default_internal_error_title);
		invalidResponseTitle = resources.getString(R.string.invalid_response_from_server_title);
	}

	public static String getErrorBody() {
		return errorBody;
	}

	public static String getInternalErrorTitle() {
		return internalErrorTitle;
	}
}
