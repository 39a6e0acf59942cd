/*
 * Plain holder for receipt details: a numeric receipt number plus merchant, transaction id,
 * reference and timestamp as strings.
 */
package se.tormevik.stadsbiljetten.model;

public class Receipt {
    private int receiptNumber;
    private String merchant;
    private String transactionId;
    /**
     * Kept as text and never parsed here, so its format is whatever the producer supplied.
     */
    private String timestamp;
    private String reference;

    public int getReceiptNumber() {
        return receiptNumber;
    }

    public void setReceiptNumber(int receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getReference() {
        return reference;
    }
}
