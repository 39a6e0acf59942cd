/*
 * Callbacks a purchase flow uses to drive its screen: reset the form, show an error, card details,
 * a summary with an agreement version, a ticket offer or a plain message, plus button and progress
 * state.
 */
package se.tormevik.stadsbiljetten;

import se.tormevik.stadsbiljetten.model.TicketOrder;

public interface PurchaseFlowListener extends ButtonStateListener {
    void resetForm();

    void showError(int errorCode, String title, String message);

    void setCardDetails(String title, String message);

    void showSummary(String title, String message, int agreementVersion);

    void showTicketOffer(TicketOrder ticketOrder);

    void showMessage(String title, String message);

}
