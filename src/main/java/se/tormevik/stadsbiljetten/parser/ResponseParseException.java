package se.tormevik.stadsbiljetten.parser;

/**
 * Use this to indicate errors when parsing server response
 */
public class ResponseParseException extends Exception {

    /**
     * This is checked, so readers must declare it, and parse() turns it into an error holder.
     */
    public ResponseParseException(String detailMessage) {
        super(detailMessage);
    }
    
}
