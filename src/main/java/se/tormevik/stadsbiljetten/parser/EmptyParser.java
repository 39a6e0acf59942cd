package se.tormevik.stadsbiljetten.parser;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;

/**
 * This class is intended for simple server operation parsing. 
 * Just checks the status token and returns.
 */
public class EmptyParser extends ResponseParser {
    /**
     * Only the status is checked. Nothing is read, so no exception is declared.
     */
    @Override
    protected KeyValueHolder parseBody() {
        return null;
    }
}
