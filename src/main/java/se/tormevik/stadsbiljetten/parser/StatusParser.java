/*
 * Reads a FareInfo whose leading count decides the fields that follow. Count 0 reads nothing more,
 * any non-zero count reads a name and code, and count 2 also reads an integer price. For example,
 * count 1 reads exactly two more tokens.
 */
package se.tormevik.stadsbiljetten.parser;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.model.FareInfo;

public class StatusParser extends ResponseParser {
    private FareInfo status;
    
    protected KeyValueHolder parseBody() throws ResponseParseException {
        status = new FareInfo();
        status.setCount(readInt());
        if (status.getCount() != 0) {
            status.setName(readToken());
            status.setCode(readToken());
            if (status.getCount() == 2) {
                status.setPrice(readInt());
            }
        }
        return null;
    }
    
    public Object getResult() {
        return status;
    }
}
