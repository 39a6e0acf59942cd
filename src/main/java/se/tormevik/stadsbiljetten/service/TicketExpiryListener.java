package se.tormevik.stadsbiljetten.service;

import se.tormevik.stadsbiljetten.model.TicketSection;

/**
 * Implemented by receivers of TicketExpiryScheduler notifications.
 */
public interface TicketExpiryListener {
	/**
	 * Delivers the currently valid ticket.
	 * If no valid ticket is available, null is passed.
	 * @param	current	The valid ticket if available.
	 */
	public void onTicketChanged( TicketSection current );
}
