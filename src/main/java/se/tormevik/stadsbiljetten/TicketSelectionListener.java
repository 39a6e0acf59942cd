package se.tormevik.stadsbiljetten;

import se.tormevik.stadsbiljetten.model.Ticket;

/**
 * Callbacks for ticket selection, including the button and PSP callbacks it extends.
 */
public interface TicketSelectionListener extends ButtonStateListener {
    void setItemChecked(int ticketPriceId, boolean on);
    void setTicketCounts(int ticketIdCounts, int ticketPriceIdCounts, int ticketIdCounts2);
    void setTravelType(int travelType, Ticket ticket);
    void removeTicket(int ticketPriceIdCounts);
    void setContentPosition(int contentPosition);
}
