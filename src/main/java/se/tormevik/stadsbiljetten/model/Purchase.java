/*
 * Plain holder for a purchase entry made of a title, subtitle, quantity and purchase time. It can
 * be filled through the constructor or through the setters.
 */
package se.tormevik.stadsbiljetten.model;

public class Purchase {

    private int quantity;
    private long purchaseTime;
    private String title;
    private String subtitle;

    /**
     * Leaves the numbers at zero and the strings null, for filling through setters.
     */
    public Purchase() {

    }

    /**
     * The name argument is stored as the title. Nothing is validated, and purchaseTime keeps
     * whatever unit the caller uses.
     */
    public Purchase(String name, String subtitle, int quantity, long purchaseTime) {
        this.title = name;
        this.subtitle = subtitle;
        this.quantity = quantity;
        this.purchaseTime = purchaseTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getQuantity() {
        return quantity;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

}
