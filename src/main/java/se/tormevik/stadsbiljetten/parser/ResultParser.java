/*
 * Reads a zone number and then the fields that zone carries into a new Stop.
 */
package se.tormevik.stadsbiljetten.parser;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.model.Stop;

public class ResultParser extends ResponseParser {
    private Stop result2;

    protected KeyValueHolder parseBody() throws ResponseParseException {
        result2 = new Stop();
        int i = readInt();
        result2.setZone(i);
        
        // Zone 2 reads destination, direction and an integer platform. Zone 0 reads name and short
        // name. Any other zone, e.g. 1, reads only destination and direction.
        switch(i) {
            case 2: {
                result2.setDestination(readToken());
                result2.setDirection(readToken());
                result2.setPlatform(readInt());
                break;
            }
            case 0: {
                result2.setName(readToken());
                result2.setShortName(readToken());
                break;
            }
            default: {
                result2.setDestination(readToken());
                result2.setDirection(readToken());
                break;
            }
        }

        return null;
    }

    public Object getResult() {
        return result2;
    }
}
