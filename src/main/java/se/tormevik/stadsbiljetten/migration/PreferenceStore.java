/*
 * Keeps the app's settings, caches, registration data, clock-sync values, pin code and ticket
 * transactions behind static getters and setters, each tied to one string-resource key in
 * SecurePrefs. Every value is written through putEncrypted as text: booleans and numbers as
 * String.valueOf output such as "true" or "42", read back with getBoolean, getInt or getLong, so
 * each writer and reader pair must keep that text form. The class holds no state of its own; every
 * call needs a Context. A few setters change more than one key, and transactions are stored
 * together as one JSON array that is rewritten on each save.
 */
package se.tormevik.stadsbiljetten.migration;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import se.tormevik.stadsbiljetten.R;
import se.tormevik.stadsbiljetten.model.Transaction;

public class PreferenceStore {

    /**
     * Shared by both timestamp writers and by getLastViewedInfoMsgTimestamp; changing it makes
     * earlier stored values fail to parse, so the reader falls back to its midnight default.
     */
    private static String dateTimePattern = "yyyy-MM-dd HH:mm";

    public static boolean isUserAgreementAccepted(Context context){
        return SecurePrefs.getBoolean(context, R.string.pref_key_user_agreement_accepted);
    }

    public static int getUserAgreementAcceptedVersion(Context context){
        return SecurePrefs.getInt(context, R.string.pref_key_user_agreement_curent_accepted_version_nbr);
    }

    /**
     * Saving a version also marks the agreement as accepted, so a caller does not need a separate
     * setUserAgreementAccepted(true).
     */
    public static void setUserAgreementAcceptedVersion(Context context,int value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_user_agreement_curent_accepted_version_nbr, String.valueOf(value));
        SecurePrefs.putEncrypted(context, R.string.pref_key_user_agreement_accepted, String.valueOf(true));
    }

    public static void setUserAgreementAccepted(Context context,boolean value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_user_agreement_accepted, String.valueOf(value));
    }

    public static String getTicketTypesCacheTag(Context context){
        return SecurePrefs.getEncrypted(context, R.string.pref_key_ticket_types_cache_tag);
    }

    public static void setTicketTypesCacheTag(Context context,String value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_ticket_types_cache_tag, value);
    }

    public static String getTicketTypesCache(Context context){
        return SecurePrefs.getEncrypted(context, R.string.pref_key_ticket_types_cache);
    }

    public static void setTicketTypesCache(Context context, String value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_ticket_types_cache, value);
    }

    public static String getInfoCacheTag(Context context){
        return SecurePrefs.getEncrypted(context, R.string.pref_key_info_cache_tag);
    }

    public static void setInfoCacheTag(Context context,String value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_info_cache_tag, value);
    }

    public static String getSelectedCityCache(Context context){
        return SecurePrefs.getEncrypted(context, R.string.pref_key_selected_city_cache);
    }

    public static void setSelectedCityCache(Context context,String value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_selected_city_cache, value);
    }

    public static void clearSelectedCityCache(Context context){
        // Removes the key rather than writing an empty string, so the next read sees whatever
        // SecurePrefs returns for a missing key.
        SecurePrefs.remove(context, R.string.pref_key_selected_city_cache);
    }

    public static String getWeatherCache(Context context){
        return SecurePrefs.getEncrypted(context, R.string.pref_key_weather_cache);
    }

    public static void setWeatherCache(Context context, String value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_weather_cache, value);
    }

    public static void clearWeatherCache(Context context){
        SecurePrefs.remove(context, R.string.pref_key_weather_cache);
    }

    public static String getApplicationLanguage(Context context){
        return SecurePrefs.getEncrypted(context, R.string.pref_key_application_lang_key);
    }

    public static void setApplicationLanguage(Context context,String value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_application_lang_key,value);
    }

    public static boolean isEmailSwitchOn(Context context){
        return SecurePrefs.getBoolean(context, R.string.pref_key_email_switch);
    }

    public static void setEmailSwitch(Context context,boolean value){
       SecurePrefs.putEncrypted(context, R.string.pref_key_email_switch, String.valueOf(value));
    }

    public static void setMyPosition(Context context, boolean value){
        SecurePrefs.putEncrypted(context, R.string.city_selection_my_position,String.valueOf(value));
    }

    public static boolean isMyPositionSelected(Context context){
        // Reads through getBooleanOrTrue, not the getBoolean used by most other flags here.
        return SecurePrefs.getBooleanOrTrue(context, R.string.city_selection_my_position);
    }

    public static void setNeedsToRefreshActivity(Context context,boolean value){
        SecurePrefs.putEncrypted(context, R.string.needs_to_refresh_activity, String.valueOf(value));
    }

    public static boolean needsToRefreshActivity(Context context){
        return SecurePrefs.getBoolean(context, R.string.needs_to_refresh_activity);
    }

    public static void storeLastViewedInfoMsgTimestamp(Context context) {
        // The pattern has no seconds, so the stored time is truncated to the minute: a view at
        // 14:30:45 is saved as "…14:30" and read back as 14:30:00.
        SecurePrefs.putEncrypted(context, R.string.pref_key_last_viewed_info_msg_timestamp, new SimpleDateFormat(dateTimePattern).format(new Date()));
    }

    public static Date getLastViewedInfoMsgTimestamp(Context context){
        String timestamp = SecurePrefs.getEncrypted(context,R.string.pref_key_last_viewed_info_msg_timestamp);
        Date date;

        try{
            // SimpleDateFormat is created per call rather than shared in a static field, and it
            // parses in the default time zone, the same zone the writer formatted in.
            date = new SimpleDateFormat(dateTimePattern).parse(timestamp);
        }catch (ParseException e){
            e.printStackTrace();
            // On a parse failure the result is the next local midnight: called at 14:30 on one
            // day, it returns 00:00:00.000 of the following day, which is later than any real view
            // time.
            Calendar calendar = new GregorianCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, 0); //hour is set to 12AM
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.DATE, 1);
            date = calendar.getTime();
        }

        return date;
    }

    public static void clearLastViewedInfoMsgTimestamp(Context context) {
        SecurePrefs.remove(context, R.string.pref_key_last_viewed_info_msg_timestamp);
    }

    /**
     * Returns the badge count written as text by setNbrOfBadgeItems.
     */
    public static int getNbrOfBadgeItems(Context context){
        return SecurePrefs.getInt(context, R.string.pref_key_nbr_of_badge_items);
    }

    public static void setNbrOfBadgeItems(Context context,int value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_nbr_of_badge_items, String.valueOf(value));
    }

    public static void storeRegistredTimestamp(Context context) {
        SecurePrefs.putEncrypted(context, R.string.pref_key_registred_timestamp, new SimpleDateFormat(dateTimePattern).format(new Date()));
    }

    public static String getRegistredTimestamp(Context context){
        // Returns the raw stored text in dateTimePattern form; unlike the info-message timestamp
        // it is never parsed into a Date.
        return SecurePrefs.getEncrypted(context, R.string.pref_key_registred_timestamp);
    }

    public static ArrayList<Transaction> getTransactions(Context context) {
        //Load stored tickets
        ArrayList<Transaction> transactions = new ArrayList<>();

        // Starts from an empty list, so a missing or empty JSON string, or one that makes Gson
        // throw JsonSyntaxException, yields an empty list rather than an exception.
        try {
            String ticketsJson = SecurePrefs.getEncrypted(context, R.string.pref_key_transactions);
            if (!TextUtils.isEmpty(ticketsJson)) {
                // The anonymous TypeToken subclass keeps the generic type ArrayList<Transaction>
                // so Gson builds Transaction objects, not untyped maps.
                Type listType = new TypeToken<ArrayList<Transaction>>() {
                }.getType();
                transactions = new Gson().fromJson(ticketsJson, listType);
            }
        }catch (JsonSyntaxException e){
            // The parse error message is reported as a custom analytics event before the empty
            // list is returned; the stored string is left unchanged.
            Answers.getInstance().logCustom(new CustomEvent("getTransactions")
                    .putCustomAttribute("Error", e.getMessage())
            );

            e.printStackTrace();
        }

        return transactions;
    }

    /**
     * Loads the whole list through getTransactions, changes it, then writes the whole list back as
     * JSON.
     */
    public static void saveTransaction(Context context, Transaction transaction) {
        // Replace the latest stored transaction with the same title
        ArrayList<Transaction> transactions = getTransactions(context);
        // Scanning from the end removes at most one match, the one added last: with stored titles
        // [A, B, A], saving a new A drops index 2 and leaves [A, B, new A].
        for(int i = transactions.size()-1;i>=0;i--){
            Transaction t = transactions.get(i);
            if(t.getTitle().equals(transaction.getTitle())){
                // The break is needed so earlier entries with the same title survive and the loop
                // never steps past an index that shifted after the remove.
                transactions.remove(t);
                break;
            }
        }
        // The new transaction always goes to the end, so list order is the order of saves.
        transactions.add(transaction);
        SecurePrefs.putEncrypted(context, R.string.pref_key_transactions, new Gson().toJson(transactions));
    }

    public static void setMigratedToSqlcipher3(Context context, boolean hasMigrated) {
        SecurePrefs.putEncrypted(context, R.string.pref_key_has_migrated_to_sqlcipher_3, String.valueOf(hasMigrated));
    }

    public static boolean isMigratedToSqlcipher3(Context context) {
        return SecurePrefs.getBoolean(context, R.string.pref_key_has_migrated_to_sqlcipher_3);
    }

    public static boolean isOneKronaCampaignSearchFlag(Context context) {
        // Reads through getBooleanOrTrue; setRegisterPhoneNumber sets this flag to true whenever a
        // phone number is stored.
        return SecurePrefs.getBooleanOrTrue(context, R.string.is_one_krona_campaign_search_flag);
    }

    public static void setOneKronaCampaignSearchFlag(Context context, boolean isSet) {
        SecurePrefs.putEncrypted(context, R.string.is_one_krona_campaign_search_flag, String.valueOf(isSet));
    }

    public static boolean isOneKronaCampaign(Context context) {
        return SecurePrefs.getBoolean(context, R.string.is_one_krona_campaign);
    }

    public static void setOneKronaCampaign(Context context, boolean isSet) {
        SecurePrefs.putEncrypted(context, R.string.is_one_krona_campaign, String.valueOf(isSet));
    }

    public static void setEmail(Context context, String email) {
        SecurePrefs.putEncrypted(context,  R.string.pref_key_email, email);
    }

    public static String getEmail(Context context) {
        return SecurePrefs.getEncrypted(context, R.string.pref_key_email);
    }

    public static String getKlarnaApiKey(Context context) {
        return SecurePrefs.getEncrypted(context, R.string.pref_key_klarna_api_key);
    }

    public static void setKlarnaApiKey(Context context, String apiKey) {
        SecurePrefs.putEncrypted(context, R.string.pref_key_klarna_api_key, apiKey);
    }

    public static String getKlarnaUserToken(Context context) {
        return SecurePrefs.getEncrypted(context, R.string.pref_key_klarna_user_token);
    }

    public static void setKlarnaUserToken(Context context, String userToken) {
        SecurePrefs.putEncrypted(context, R.string.pref_key_klarna_user_token, userToken);
    }

    public static boolean isUserDeactivated(Context context) {
        return SecurePrefs.getBoolean(context, R.string.pref_key_is_user_deactivated);
    }

    public static void setUserDeactivated(Context context, boolean isDeactivated) {
        SecurePrefs.putEncrypted(context,  R.string.pref_key_is_user_deactivated, String.valueOf(isDeactivated));
    }



    public static boolean isPinCodeSet(Context context) {
        boolean isSet = false;

        String code = getPinCode(context);

        // Only a stored code of exactly four characters counts as set: "1234" gives true, while ""
        // or "12345" give false.
        if(code.length() == 4) {
            isSet = true;
        }

        return isSet;
    }

    public static void markMiniGuideShown(Context context) {
        SecurePrefs.putEncrypted(context, R.string.pref_key_has_shown_mini_guide, String.valueOf(true));
    }

    public static boolean hasShownMiniGuide(Context context) {
        return SecurePrefs.getBoolean(context, R.string.pref_key_has_shown_mini_guide);
    }

    public static void setAutheticatonPinCodeRetries(Context context, int value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_autheticaton_pin_code_retries, String.valueOf(value));
    }

    public static int getPinCodeRetries(Context context){
        // Reads the counter that setAutheticatonPinCodeRetries writes; the two method names
        // differ, but both use the same key.
        return SecurePrefs.getInt(context, R.string.pref_key_autheticaton_pin_code_retries);
    }

    public static long getRtUtc(Context context){

        return SecurePrefs.getLong(context, R.string.pref_key_rt_utc_key);
    }

    public static void setRtUtc(Context context, long value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_rt_utc_key, String.valueOf(value));
    }

    public static String getCurrentPaymentTransactionId(Context context){
        return SecurePrefs.getEncrypted(context, R.string.pref_key_curent_payment_transaction_id_key);
    }

    public static void setCurrentPaymentTransactionId(Context context,String value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_curent_payment_transaction_id_key, value);
        //Duplicate as a backup to use when storing new credit card
        SecurePrefs.putEncrypted(context, R.string.pref_key_curent_payment_transaction_for_storing_credit_card_id_key, value);
    }

    /**
     * Writes "0" instead of removing the key, and only to the primary key, so the backup copy made
     * by setCurrentPaymentTransactionId still holds the last id.
     */
    public static void resetCurrentPaymentTransactionId(Context context) {
        SecurePrefs.putEncrypted(context, R.string.pref_key_curent_payment_transaction_id_key, "0");
    }

    public static long getRtTimestamp(Context context){
        return SecurePrefs.getLong(context, R.string.pref_key_rt_key);
    }

    public static void setRtTimestamp(Context context, long value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_rt_key, String.valueOf(value));
    }

    public static long getStTimestamp(Context context){
        return SecurePrefs.getLong(context, R.string.pref_key_st_key);
    }

    public static void setStTimestamp(Context context,long value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_st_key, String.valueOf(value));
    }

    public static String getGuid(Context context){
        return SecurePrefs.getEncrypted(context, R.string.pref_key_application_register_guid_key);
    }

    public static void setGuid(Context context,String value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_application_register_guid_key, value);
    }

    public static String getAppId(Context context){
        // An empty stored id is reported as "0", so callers get "0" before setAppId has run.
        String id = SecurePrefs.getEncrypted(context, R.string.pref_key_application_register_appid_key);
        if(id.equals("")){
            id = "0";
        }
        return id;
    }

    public static void setAppId(Context context,String value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_application_register_appid_key, value);
    }

    public static boolean isShutdownHandled(Context context){
        return SecurePrefs.getBoolean(context, R.string.pref_key_shutdown_handled_key);
    }

    public static void setShutdownHandled(Context context,boolean value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_shutdown_handled_key, String.valueOf(value));
    }

    public static boolean isClockSynchNeeded(Context context){
        return SecurePrefs.getBoolean(context, R.string.pref_key_is_clock_synch_needed_key);
    }

    public static void setClockSynchNeeded(Context context,boolean value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_is_clock_synch_needed_key,String.valueOf( value));
    }

    public static boolean isClockTrusted(Context context){
        return SecurePrefs.getBoolean(context, R.string.pref_key_can_clock_be_trusted_key);
    }

    public static void setClockTrusted(Context context,boolean value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_can_clock_be_trusted_key, String.valueOf(value));
    }

    public static long getLastSynchTimeSample(Context context){
        return SecurePrefs.getLong(context, R.string.pref_key_last_synch_time_sample_key);
    }

    public static void setLastSynchTimeSample(Context context,long value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_last_synch_time_sample_key, String.valueOf(value));
    }

    public static long getLastSynchDuration(Context context){
        return SecurePrefs.getLong(context, R.string.pref_key_last_synch_duration_key);
    }

    public static void setLastSynchDuration(Context context,long value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_last_synch_duration_key, String.valueOf(value));
    }

    public static long getMinimumAllowedServerUtcTime(Context context){
        return SecurePrefs.getLong(context, R.string.pref_key_minimum_allowed_server_utc_time);
    }

    public static void setMinimumAllowedServerUtcTime(Context context,long value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_minimum_allowed_server_utc_time, String.valueOf(value));
    }

    public static Boolean isApplicationRegisteredAndConfirmed(Context context) {
        // The primitive from getBoolean is boxed into a Boolean here, and
        // setApplicationRegisteredAndConfirmed stores it with String.valueOf.
        return SecurePrefs.getBoolean(context, R.string.pref_key_application_is_registred_and_confirmed_key);
    }

    public static void setApplicationRegisteredAndConfirmed(Context context,Boolean value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_application_is_registred_and_confirmed_key, String.valueOf(value));
    }

    public static String getRegisterPhoneNumber(Context context){
        return SecurePrefs.getEncrypted(context, R.string.pref_key_application_register_phone_number_key);
    }

    public static void setRegisterPhoneNumber(Context context, String value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_application_register_phone_number_key, value);
        // Storing a phone number also sets the one-krona campaign search flag to true.
        setOneKronaCampaignSearchFlag(context, true);
    }

    public static Boolean getInitRegisterPhoneInitiated(Context context){
        return SecurePrefs.getBoolean(context, R.string.pref_key_init_register_phone_initiated_key);
    }

    public static void setInitRegisterPhoneInitiated(Context context, Boolean value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_init_register_phone_initiated_key, String.valueOf(value));
    }

    public static String getNewRegisterPhoneNumber(Context context){
        return SecurePrefs.getEncrypted(context, R.string.pref_key_application_register_new_phone_number_key);
    }

    public static void setNewRegisterPhoneNumber(Context context, String value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_application_register_new_phone_number_key, value);
    }

    /**
     * isPinCodeSet decides on this stored text, going only by its length.
     */
    public static String getPinCode(Context context){
        return SecurePrefs.getEncrypted(context, R.string.pref_key_autheticaton_pin_code_key);
    }

    public static void setPinCode(Context context, String value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_autheticaton_pin_code_key, value);
    }

    public static String getRegisterActivityStartAction(Context context){
        return SecurePrefs.getEncrypted(context, R.string.pref_register_activity_current_start_action);
    }

    public static void setRegisterActivityStartAction(Context context,String value){
        SecurePrefs.putEncrypted(context, R.string.pref_register_activity_current_start_action, value);
    }

    public static void setResetRequired(Context context, boolean value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_reset_required, String.valueOf(value));
    }

    public static void setCardData(Context context, String value){
        SecurePrefs.putEncrypted(context, R.string.pref_key_card_data, value);
    }

    public static void resetUserAgreement(Context context){
        // Writing false first and then removing both keys leaves neither key stored, so later
        // reads see the missing-key result from SecurePrefs, not the stored "false".
        PreferenceStore.setUserAgreementAccepted(context, false);
        SecurePrefs.remove(context, R.string.pref_key_user_agreement_curent_accepted_version_nbr);
        SecurePrefs.remove(context, R.string.pref_key_user_agreement_accepted);
    }
}
