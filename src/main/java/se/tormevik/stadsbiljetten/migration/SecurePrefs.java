/*
 * Keeps values in the default SharedPreferences as encrypted strings, under keys looked up from
 * string resource IDs. Every value is stored as text, so numbers and booleans are written through
 * putEncrypted in string form and parsed back by the typed getters. Each reader returns its own
 * default when the key is absent or empty, or when any step throws, and exceptions are printed
 * only in debug builds. The same literal key string is passed to AesHelper in every method.
 */
package se.tormevik.stadsbiljetten.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import se.tormevik.stadsbiljetten.config.AppConfig;

public class SecurePrefs
{
    public static void remove(Context context, int keyId)
    {
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            String key = context.getString(keyId);
            editor.remove(key);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, without reporting a disk failure.
            editor.apply();
        }
        catch (Exception ex)
        {
            if (AppConfig.debug)
            {
                ex.printStackTrace();
            }
        }
    }

    public static void putEncrypted(Context context, int keyId, String value)
    {
        try
        {
            // If encryption throws, nothing is written and any previous value under the key stays.
            String encrypted = AesHelper.encrypt("ENCRYPTION_KEY_PLACEHOLDER", value);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            String key = context.getString(keyId);
            editor.putString(key, encrypted);
            editor.apply();
        }
        catch (Exception ex)
        {
            if (AppConfig.debug)
            {
                ex.printStackTrace();
            }
        }
    }

    public static String getEncrypted(Context context, int keyId)
    {
        // Stays empty when the key is absent, holds an empty string, or decryption fails.
        String value = "";
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String key = context.getString(keyId);
            String encrypted = prefs.getString(key, "");
            if (!TextUtils.isEmpty(encrypted))
            {
                value = AesHelper.decrypt("ENCRYPTION_KEY_PLACEHOLDER",
                        encrypted);
            }
        }
        catch (Exception ex)
        {
            if (AppConfig.debug)
            {
                ex.printStackTrace();
            }
        }
        return value;
    }

    public static int getInt(Context context, int keyId)
    {
        int value = 0;
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String key = context.getString(keyId);
            String encrypted = prefs.getString(key, "");
            if (encrypted.length() > 0)
            {
                String s = AesHelper.decrypt("ENCRYPTION_KEY_PLACEHOLDER",
                        encrypted);
                // A decrypted value that is not a decimal int, such as "abc" or a number beyond
                // int range, throws NumberFormatException and leaves the 0 default.
                value = Integer.parseInt(s);
            }
        }
        catch (Exception ex)
        {
            if (AppConfig.debug)
            {
                ex.printStackTrace();
            }
        }
        return value;
    }

    public static long getLong(Context context, int keyId)
    {
        long value = 0;
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String key = context.getString(keyId);
            // Here as in the other getters, a preference under this key saved as a non-string type
            // makes getString throw ClassCastException, which also ends in the default.
            String encrypted = prefs.getString(key, "");
            if (encrypted.length() > 0)
            {
                String s = AesHelper.decrypt("ENCRYPTION_KEY_PLACEHOLDER",
                        encrypted);
                value = Long.parseLong(s);
            }
        }
        catch (Exception ex)
        {
            if (AppConfig.debug)
            {
                ex.printStackTrace();
            }
        }

        return value;
    }

    public static boolean getBoolean(Context context, int keyId)
    {
        boolean value = false;
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String key = context.getString(keyId);
            String encrypted = prefs.getString(key, "");
            if (encrypted.length() > 0)
            {
                String s = AesHelper.decrypt("ENCRYPTION_KEY_PLACEHOLDER",
                        encrypted);
                // parseBoolean never throws: only "true", in any letter case, gives true, and any
                // other text gives false.
                value = Boolean.parseBoolean(s);
            }
        }
        catch (Exception ex)
        {
            if (AppConfig.debug)
            {
                ex.printStackTrace();
            }
        }

        return value;
    }

    public static boolean getBooleanOrTrue(Context context, int keyId)
    {
        // Defaults to true only when the key is missing or empty, or a step throws; a stored value
        // that is not "true" still reads as false.
        boolean value = true;
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String key = context.getString(keyId);
            String encrypted = prefs.getString(key, "");
            if (encrypted.length() > 0)
            {
                String s = AesHelper.decrypt("ENCRYPTION_KEY_PLACEHOLDER",
                        encrypted);
                value = Boolean.parseBoolean(s);
            }
        }
        catch (Exception ex)
        {
            if (AppConfig.debug)
            {
                ex.printStackTrace();
            }
        }

        return value;
    }
}
