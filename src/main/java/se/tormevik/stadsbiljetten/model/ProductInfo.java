/*
 * Plain holder for a product's code, display name and active flag. The flag is false until set,
 * and no field is validated.
 */
package se.tormevik.stadsbiljetten.model;

public class ProductInfo {

    private String productCode;
    private String productName;
    private boolean active;

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductCode() {
        return productCode;
    }
}
