/*
 * Callbacks the purchase confirmation presenter uses to drive its screen; any implementation must
 * also be an Android Context.
 */
package se.tormevik.stadsbiljetten.confirmpurchase;

public interface TicketPurchaseConfirmView {
    void openActiveTicket(int viewPagerPos, boolean isJustPurchasedTicket);
    void showMessage(String messageInfo);
    void showSuccess(String title, String subtitle);
    void setProgressVisible(boolean visible);
    void showReceiptButton();
    void showCompletedPurchase(String reference, String customerName);
    void hideReceiptButton();
    void sendReceipt();
}
