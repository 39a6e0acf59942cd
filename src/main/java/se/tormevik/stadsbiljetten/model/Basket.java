/*
 * Serializable container for one purchase flow. It holds the product list with its price entries,
 * size entries, stop positions and the chosen stop, travel records, a total count and a label.
 * Apart from plain accessors, only setPrices has behavior: it pushes the price list into every
 * product.
 */
package se.tormevik.stadsbiljetten.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Basket implements Serializable {

    private ArrayList<TicketProduct> products;
    private ArrayList<Size> prices;
    private ArrayList<Size> sizes;
    private ArrayList<StopPosition> stopPositions;
    private StopPosition selectedStop;
    private ArrayList<TravelRecord> travelRecords;
    private int totalCount;
    private String label;


    public ArrayList<TicketProduct> getProducts() {
        return products;
    }

    /**
     * Stored as given; this class does not derive it from product quantities.
     */
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setLabel(String label) {
        this.label = label;
    }


    public void setProducts(ArrayList<TicketProduct> products) {
        this.products = products;
    }

    public void setSelectedStop(StopPosition selectedStop) {
        this.selectedStop = selectedStop;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setStopPositions(ArrayList<StopPosition> stopPositions) {
        this.stopPositions = stopPositions;
    }

    public String getLabel() {
        return label;
    }

    public void setSizes(ArrayList<Size> sizes) {
        this.sizes = sizes;
    }

    public ArrayList<StopPosition> getStopPositions() {
        return stopPositions;
    }

    /**
     * Requires products to be set first, because with a null product list the loop throws
     * NullPointerException. Every product receives the same list instance, so later edits to it
     * are seen by all products and by this basket.
     */
    public void setPrices(ArrayList<Size> prices) {
        this.prices = prices;
        for(TicketProduct tp : products) {
            tp.setPrices(prices);
        }
    }

    public ArrayList<Size> getSizes() {
        return sizes;
    }

    public void setTravelRecords(ArrayList<TravelRecord> travelRecords) {
        this.travelRecords = travelRecords;
    }

    public StopPosition getSelectedStop() {
        return selectedStop;
    }

    public ArrayList<Size> getPrices() {
        return prices;
    }

    public ArrayList<TravelRecord> getTravelRecords() {
        return travelRecords;
    }
}
