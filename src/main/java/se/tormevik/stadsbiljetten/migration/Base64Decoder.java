/*
 * Decodes Base64 text to bytes with Android's default flags.
 */
package se.tormevik.stadsbiljetten.migration;

import android.util.Base64;

public class Base64Decoder
{
    public static byte[] decode(String base64)
    {
        return Base64.decode(base64, Base64.DEFAULT);
    }
}
