/*
 * Reads a label and price groups into a new Itinerary that getResult returns. It then reads the
 * tokens that follow in order, so each must be present and well formed.
 */
package se.tormevik.stadsbiljetten.parser;

import java.util.ArrayList;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.model.Itinerary;
import se.tormevik.stadsbiljetten.model.TimeStamps;

public class StopListParser extends ResponseParser {
    /**
     * Replaced at each parse, so getResult gives this empty Itinerary until a body is parsed.
     */
    Itinerary stopList = new Itinerary();
    
    protected KeyValueHolder parseBody() throws ResponseParseException {
        stopList = new Itinerary();
        stopList.label = readToken();
        
        stopList.segments = new ArrayList<>();
        stopList.segments.addAll(readPriceGroups());
    
        // Logo data, its type, an integer and two longs follow. A missing or non-numeric one makes
        // parse return an error holder.
        readBytes();
        readToken();
        
        Integer.parseInt(readToken());
        
        TimeStamps period = new TimeStamps();
        period.setStartTime(Long.parseLong(readToken()));
        period.setEndTime(0x7fffffff);
        period.setCreationTime(Long.parseLong(readToken()));

        return null;
    }

    public Object getResult() {
        return stopList;
    }
}
