/*
 * Encrypts and decrypts text with AES, keyed by the MD5 digest of a secret string, and carries
 * ciphertext as uppercase hex. encrypt runs the secret through md5Key, the text through
 * aesEncrypt, then toHex; decrypt takes the reverse path through fromHex and aesDecrypt. Both
 * sides need the same secret and the same default charset, or the key or text bytes differ.
 */
package se.tormevik.stadsbiljetten.migration;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption and decryption of strings with a key derived from the MD5 hash of a secret.
 */
public class AesHelper {

    public static String encrypt(String mobilaAppSecret, String value) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // getBytes uses the platform default charset, so one secret can yield a different key on a
        // device with another default.
        byte[] pw = mobilaAppSecret.getBytes();
        byte[] key = AesHelper.md5Key(pw);
        byte[] encrypted = AesHelper.aesEncrypt(key, value.getBytes());
        return AesHelper.toHex(encrypted);
    }

    /**
     * Null and an empty array both give an empty string; otherwise the output has exactly two
     * characters per byte.
     */
    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            AesHelper.appendHexByte(result, buf[i]);
        }

        return result.toString();
    }

    private static void appendHexByte(StringBuffer sb, byte b) {
        String HEX = "0123456789ABCDEF";

        // The mask after the shift removes sign extension: for byte -1 (0xFF), b >> 4 is -1,
        // masked to 15, so both digits are 'F' and the pair is "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    public static byte[] fromHex(String hex) {
        // An odd-length input loses its last character because length / 2 rounds down; a non-hex
        // pair makes Integer.valueOf throw NumberFormatException.
        byte[] fromHex = new byte[hex.length() / 2];
        String temp;
        for (int i = 0; i < fromHex.length; i++) {
            temp = hex.substring(i * 2, i * 2 + 2);
            // Pairs above 7F wrap through byteValue: "FF" parses to 255 and becomes byte -1,
            // undoing appendHexByte.
            fromHex[i] = Integer.valueOf(temp, 16).byteValue();
        }
        return fromHex;
    }

    private static byte[] aesEncrypt(byte[] key, byte[] cleartext) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        // The bare "AES" name leaves mode and padding to the provider default, so decryption must
        // run under a provider with the same default.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        return cipher.doFinal(cleartext);
    }

    public static String decrypt(String mobilaAppSecret, String encryptedHex) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] pw = mobilaAppSecret.getBytes();
        byte[] key = AesHelper.md5Key(pw);
        byte[] fromHexKey = AesHelper.fromHex(encryptedHex);
        byte[] decrypted = AesHelper.aesDecrypt(key, fromHexKey);
        return new String(decrypted);
    }


    private static byte[] md5Key(byte[] input) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // MD5 yields 16 bytes, so the key is always 128-bit AES; wrapping it in SecretKeySpec
        // returns the same bytes.
        byte[] md5key = md.digest(input);
        SecretKeySpec skeySpec = new SecretKeySpec(md5key, "AES");
        return skeySpec.getEncoded();
    }

    private static byte[] aesDecrypt(byte[] key, byte[] cypherText) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);

        return cipher.doFinal(cypherText);
    }
}
