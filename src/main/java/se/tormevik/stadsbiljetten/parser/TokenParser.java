/*
 * Reads a string and an integer into a new StopInfo, passing the integer as decimal text, so a
 * token "007" becomes "7".
 */
package se.tormevik.stadsbiljetten.parser;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.model.StopInfo;

public class TokenParser extends ResponseParser {
    StopInfo token = null;
    
    public KeyValueHolder parseBody() throws ResponseParseException {
        token = new StopInfo(readToken(), ""+readInt());
        return null;
    }

    public Object getResult() {
        return token;
    }
}
