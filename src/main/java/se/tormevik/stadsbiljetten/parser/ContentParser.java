/*
 * Reads the stream given at construction in a single call and stores the phone number from a
 * successful body. Unlike parse, any status except "-1" is treated as success.
 */
package se.tormevik.stadsbiljetten.parser;

import java.io.InputStream;

import se.tormevik.stadsbiljetten.config.AppConfig;
import se.tormevik.stadsbiljetten.language.LanguageUpdater;
import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.model.Registration;

public class ContentParser extends ResponseParser {
    private Registration content;

    public ContentParser(InputStream stream) {
        super(stream);
        content = new Registration();
    }
    
    public KeyValueHolder parseResponse(int status) {
        // If reading fails, readAll returns null and the String constructor throws, so the catch
        // below returns the internal-error holder.
        byte[] output = readAll(stream);
        KeyValueHolder holder = null;
        
        try {
            setData(new String(output, "UTF-8"));
            // The first token is the status. On "-1" the next two tokens become the holder's title
            // and body.
            if (readToken().equals(STATUS_ERROR)) {
                holder = new KeyValueHolder(readToken(), readToken());
            } else {
                content.setPhoneNumber(readToken());
            }
        } catch (Exception e) {
            if (AppConfig.debug) {
                e.printStackTrace();
            }
            // Any failure, including a missing token, yields the internal-error title rather than
            // the communication-error title that parse uses.
            holder = new KeyValueHolder(LanguageUpdater.getInternalErrorTitle(), LanguageUpdater.getErrorBody());
        }
        
        return holder;
    }
    
    public Object getResult() {
        return content;
    }
}
