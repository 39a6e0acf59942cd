/*
 * Reads one integer token as the result. getResult boxes it, giving 0 if no body was parsed.
 */
package se.tormevik.stadsbiljetten.parser;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;

public class IntParser extends ResponseParser {
    private int value = 0;
    
    protected KeyValueHolder parseBody() throws ResponseParseException {
        // A non-numeric token throws NumberFormatException, which parse turns into a
        // communication-error holder.
        value = Integer.parseInt(readToken());
        return null;
    }
    
    public Object getResult() {
        return value;
    }
}
