package se.tormevik.stadsbiljetten;

import se.tormevik.stadsbiljetten.model.TicketOrder;

/**
 * Callbacks for each purchase step, from form reset to summary and error display, with button and
 * PSP callbacks.
 */
public interface PurchaseFlowListener extends ButtonStateListener {
    void resetForm();

    void showError(int purchaseFlowViewPage, String integerHeaderId, String errorMessage);

    void setCardDetails(String cardHolderName, String cardNumber);

    void showSummary(String orderRef, String purchaseState, int amountSum);

    void showTicketOffer(TicketOrder ticketOrder);

    void showMessage(String title, String message);

}
