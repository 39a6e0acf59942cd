/*
 * Plain mutable holder for one fare: its code, name, integer price and a count, with no validation
 * or derived values.
 */
package se.tormevik.stadsbiljetten.model;

public class FareInfo {

    private String code;
    private String name;
    private int price;
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public int getPrice() {
        return price;
    }
}
