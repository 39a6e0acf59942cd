/*
 * Callbacks a ticket list uses to report checked items, scroll counts, travel types,
 * consumed-ticket clicks and content position, plus button and progress state.
 */
package se.tormevik.stadsbiljetten;

import se.tormevik.stadsbiljetten.model.Ticket;

public interface TicketSelectionListener extends ButtonStateListener {
    void setItemChecked(int ticketPos, boolean justActivated);
    void setTicketCounts(int firstVisibleItem, int visibleItemCount, int totalItemCount);
    void setTravelType(int ticketPos, Ticket ticket);
    void onConsumedTicketClicked(int ticketPos);
    void setContentPosition(int contentPosition);
}
