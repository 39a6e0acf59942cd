/*
 * Drains an InputStream into a String in one call.
 */
package se.tormevik.stadsbiljetten.migration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamReader
{
    /**
     * Reads the whole stream as UTF-8 text. An IOException returns null.
     */
    public static String read(InputStream in)
    {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads chunks of up to 4096 bytes until read returns -1. The stream is not closed
            // here, so the caller keeps ownership of it.
            while ((n = in.read(buffer)) > -1) {
                bos.write(buffer, 0, n);
            }
            return bos.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
