/*
 * Reads an integer type and two tokens into a new Receipt. The type is stored as the receipt
 * number, and the type decides which two fields get the tokens.
 */
package se.tormevik.stadsbiljetten.parser;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.model.Receipt;

public class KeyValueParser extends ResponseParser {
    private Receipt keyValue;

    protected KeyValueHolder parseBody() throws ResponseParseException {
        int type = readInt();
        
        keyValue = new Receipt();
        keyValue.setReceiptNumber(type);
        
        // Type 0 stores the pair as merchant and transaction ID. Any other type, e.g. 3, stores it
        // as timestamp and reference, and the other pair is not set here.
        switch (type) {
            case 0: {
                String key = readToken();
                String value = readToken();
                keyValue.setMerchant(key);
                keyValue.setTransactionId(value);
                break;
            }
            default: {
                String key = readToken();         
                String value = readToken();
                keyValue.setTimestamp(key);
                keyValue.setReference(value);
            }
        }
            
        return null;
    }
    
    public Object getResult() {
        return keyValue;
    }
}
