/*
 * Reads three long tokens into one TimeStamps created with the parser: start, end and creation
 * time, in that order.
 */
package se.tormevik.stadsbiljetten.parser;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.model.TimeStamps;

public class PeriodParser extends ResponseParser {
    private TimeStamps period = new TimeStamps();
    
    public KeyValueHolder parseBody() throws ResponseParseException {
        // A non-numeric or missing token makes parse return an error holder, and any earlier
        // setters on this shared object keep their new values.
        period.setStartTime(Long.parseLong(readToken()));
        period.setEndTime(Long.parseLong(readToken()));
        period.setCreationTime(Long.parseLong(readToken()));
        return null;
    }
    
    public Object getResult() {
        return period;
    }
}
