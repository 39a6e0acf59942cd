/*
 * Skips the whole body by moving the cursor to the end of the data. It then returns the base
 * result: no holder and no result object.
 */
package se.tormevik.stadsbiljetten.parser;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;

public class OffsetParser extends ResponseParser {

    protected KeyValueHolder parseBody() throws ResponseParseException {
        this.position = Math.max(0, data.length());
        return super.parseBody();
    }

    public Object getResult() {
        return null;
    };
}
