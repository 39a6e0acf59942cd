/*
 * Reads four successive body tokens into a Registration that getResult returns. If the body has
 * fewer than four tokens, parse reports an error.
 */
package se.tormevik.stadsbiljetten.parser;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.model.Registration;

public class AccountParser extends ResponseParser {
    private Registration account;
    
    protected KeyValueHolder parseBody() throws ResponseParseException {
        // A fresh Registration on each parse, so getResult is null before the first parse and
        // reflects only the latest one.
        account = new Registration();
        account.setAId(readToken()); // Application ID
        account.setAppGuid(readToken()); // Application GUID
        account.setPhoneNumber(readToken()); // Phone Number
        account.setDeviceToken(readToken()); // deviceToken

        return null;
    }
    
    public Object getResult() {
        return account;
    }
}
