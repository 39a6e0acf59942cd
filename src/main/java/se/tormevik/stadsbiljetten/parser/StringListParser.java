/*
 * Reads a count and then that many tokens into a new list. getResult is null before any parse.
 */
package se.tormevik.stadsbiljetten.parser;

import java.util.ArrayList;
import java.util.List;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;

public class StringListParser extends ResponseParser {
   List<String> items;
    
    protected KeyValueHolder parseBody() throws ResponseParseException {
        items = new ArrayList<>();
        // A count of 0 or less gives an empty list; a count of 2 reads two more tokens.
        int count = Integer.parseInt(readToken());
        for (int i = 0; i < count; i++) {
            items.add(readToken());
        }
        return null;
    }
    
    public Object getResult() {
        return items;
    }
}
