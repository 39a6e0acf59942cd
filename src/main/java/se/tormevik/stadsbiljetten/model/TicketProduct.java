/*
 * Serializable, cloneable product entry with localized names and a quantity adjusted one step at a
 * time. It also holds a list of Size entries that serve as selectable prices, each keyed by its
 * width with the price in its width ratio.
 */
package se.tormevik.stadsbiljetten.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class TicketProduct implements Serializable, Cloneable {


    private int productId;
    private int selectedId;
    private int quantity;
    private String code;
    private boolean active;
    private HashMap<String, String> localizedNames;
    private ArrayList<Size> prices;

    /**
     * Exact-key lookup with fallback to "sv". Returns null if neither key is present, and throws
     * NullPointerException when the name map was never set.
     */
    public String getLocalizedName(String languageCode) {
        if (!localizedNames.containsKey(languageCode)) {
            languageCode = "sv";
        }
        return localizedNames.get(languageCode);
    }

    /**
     * No upper bound; at Integer.MAX_VALUE the count wraps to a negative number.
     */
    public void incrementQuantity() {
        quantity++;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setPrices(ArrayList<Size> prices) {
        this.prices = prices;
    }

    public void setLocalizedNames(HashMap<String, String> localizedNames) {
        this.localizedNames = localizedNames;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Clamps at zero, so decrementing a zero quantity leaves 0.
     */
    public void decrementQuantity() {
        quantity--;
        if (quantity < 0) {
            quantity = 0;
        }
    }

    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Returns the truncated width ratio of the first entry whose width equals selectedId. Example:
     * entries (1, 25.0) and (2, 40.5) with selectedId 2 give 40; no match or null prices give 0.
     */
    public int getSelectedPrice() {
        if (prices != null) {
            for (Size size : prices) {
                if (size.getWidth() == selectedId) {
                    return size.getWidthRatio();
                }
            }
        }
        return 0;
    }

    /**
     * Object.clone copies fields shallowly, so a clone shares the name map and price list with the
     * original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public int getQuantity() {
        return quantity;
    }

    public int getProductId() {
        return productId;
    }

    public int getSelectedId() {
        return selectedId;
    }

    public boolean isActive() {
        return active;
    }

}
