/*
 * Accepts any successful response without reading its body, delegating to the base parseBody,
 * which returns null.
 */
package se.tormevik.stadsbiljetten.parser;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;

public class PassthroughParser extends ResponseParser {
    
    protected KeyValueHolder parseBody() throws ResponseParseException {
        return super.parseBody();
    }
}
