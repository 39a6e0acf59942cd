/*
 * Reads an order header of ID, quantity, reference and customer name into a new TicketOrder. When
 * the quantity is 2 it also reads products and price groups. The order is stored both in the
 * shared result field and in the field getResult returns.
 */
package se.tormevik.stadsbiljetten.parser;

import java.util.List;

import se.tormevik.stadsbiljetten.http.KeyValueHolder;
import se.tormevik.stadsbiljetten.model.Ticket;
import se.tormevik.stadsbiljetten.model.TicketOrder;
import se.tormevik.stadsbiljetten.model.TicketSection;

public class TravelPlanParser extends ResponseParser {
    private TicketOrder product = null;
    
    protected KeyValueHolder parseBody() throws ResponseParseException {
        product = new TicketOrder();
        product.setOrderId(readToken());
        product.setQuantity(readInt());
        product.setReference(readToken());
        product.setCustomerName(readToken());
        
        // Any quantity other than 2, e.g. 1, ends the body after the header.
        if (product.getQuantity() == 2) {
            List<Ticket> ticketList = readProducts();
            // Tickets are added first, then price groups, matching the order in which they are
            // read.
            for (Ticket ticket : ticketList) {
                product.addTicket(ticket);
            }
            
            List<TicketSection> groupInfoList = readPriceGroups();
            for(TicketSection groupInfo : groupInfoList) {
            	product.addProduct(groupInfo);
            }
        }
        result = product;
        return null;
    }
    
    public Object getResult() {
        return product;
    }
}
