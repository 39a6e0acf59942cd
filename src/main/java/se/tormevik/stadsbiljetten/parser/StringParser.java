/*
 * Stores the first body token, possibly empty, in the shared result field that getResult returns.
 */
package se.tormevik.stadsbiljetten.parser;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;

public class StringParser extends ResponseParser {

    protected KeyValueHolder parseBody() throws ResponseParseException {
        result = readToken();
        return null;
    }

    public Object getResult() {
        return result;
    }
}
