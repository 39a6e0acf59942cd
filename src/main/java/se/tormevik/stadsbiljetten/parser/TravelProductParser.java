/*
 * Reads an order header into a new TicketOrder. When the quantity is 2 it also reads products,
 * price groups and trailing fields. The order is stored both in the shared result field and in the
 * field getResult returns.
 */
package se.tormevik.stadsbiljetten.parser;

import java.util.Iterator;
import java.util.List;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.model.TicketOrder;
import se.tormevik.stadsbiljetten.model.TicketSection;
import se.tormevik.stadsbiljetten.model.TimeStamps;

public class TravelProductParser extends ResponseParser {
    private TicketOrder product = null;

    protected KeyValueHolder parseBody() throws ResponseParseException {
        product = new TicketOrder();
        product.setOrderId(readToken()); // order_id
        product.setQuantity(readInt());

        product.setReference(readToken()); // reference
        product.setCustomerName(readToken()); // customer name
        
        // Only quantity 2 carries tickets, price groups and the trailing fields; any other value
        // stops after the header.
        if (product.getQuantity() == 2) {
            List<Ticket> list = readProducts();
            Iterator<Ticket> iterator = list.iterator();
            // Tickets are added in the order the server sent them.
            while (iterator.hasNext())
                product.addTicket(iterator.next());
            
            List<TicketSection> infos = readPriceGroups();
            for(TicketSection group : infos) {
            	product.addProduct(group);
            }
            
            // An integer and two longs follow the price groups and are read in order. A missing or
            // non-numeric token makes parse return an error holder, even though the tickets were
            // already added.
            readInt();
            TimeStamps period = new TimeStamps();
            period.setStartTime(Long.parseLong(readToken()));
            period.setEndTime(0x7fffffff);
            period.setCreationTime(Long.parseLong(readToken()));
        }
        // Stored in result as well, so code reading that field sees the same order.
        result = product;
        return null;
    }

    public Object getResult() {
        return product;
    }
}
