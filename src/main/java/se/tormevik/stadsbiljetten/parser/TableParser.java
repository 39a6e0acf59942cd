/*
 * Reads key/value entries and a product list into a new TableResult, plus price groups only when
 * at least one product was read.
 */
package se.tormevik.stadsbiljetten.parser;

import java.util.ArrayList;
import java.util.List;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.model.TicketSection;

public class TableParser extends ResponseParser {
    private TableResult result;

    public KeyValueHolder parseBody() throws ResponseParseException {
        result = new TableResult();

        // A count of 0 or less reads no entries and goes straight to the products.
        int i = Integer.parseInt(readToken());
        for (; i > 0; i--) {
            TableEntry cv = new TableEntry();
            cv.setKey(readToken());
            cv.setValue(readToken());
            result.entries.add(cv);
        }
        
        List<Ticket> products = readProducts();
        
        result.products.addAll(products);
        // With zero products no price groups are read, and any tokens left in the body are
        // ignored.
        if (!result.products.isEmpty()) {
        	result.priceGroups.addAll(readPriceGroups());
        }
        
        return null;
    }

    public Object getResult() {
        return result;
    }

    /**
     * Three lists filled in read order, starting empty so an absent section shows as an empty
     * list, not null.
     */
    public static class TableResult {
        public List<TableEntry> entries = new ArrayList<>();
        public List<Ticket> products = new ArrayList<>();
        public List<TicketSection> priceGroups = new ArrayList<>();
    }

    /**
     * One key/value pair, stored in the order read.
     */
    public static class TableEntry {
        private String key;
        private String value;
        
        public String getKey() {
            return this.key;
        }
        
        public void setKey(String key) {
            this.key = key;
        }
        
        public void setValue(String value) {
            this.value = value;
        }
    }
}
