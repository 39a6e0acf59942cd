/*
 * Reads a session key, a language and a final string into a CodeVerificationResult, skipping two
 * fields in between.
 */
package se.tormevik.stadsbiljetten.parser;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.model.CodeVerificationResult;

public class LookupParser extends ResponseParser {
    CodeVerificationResult lookup = null;
    
    protected KeyValueHolder parseBody() throws ResponseParseException {
        String sessionKey = readToken();
    
        String language = readToken();
        
        // An integer and a token are read and dropped so the cursor reaches the last field. The
        // integer must still be numeric or parse reports an error.
        readInt();
        readToken();

        String shortcut2 = readToken();
        lookup = new CodeVerificationResult(sessionKey, language, shortcut2);
        
        return null;
    }

    public Object getResult() {
        return lookup;
    }
}
