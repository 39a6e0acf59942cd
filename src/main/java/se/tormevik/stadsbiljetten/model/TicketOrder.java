/*
 * Serializable order grouping an id, reference, customer name and quantity with the tickets and
 * ticket sections that belong to it. Both lists start empty, grow through addTicket and
 * addProduct, and are returned as live lists.
 */
package se.tormevik.stadsbiljetten.model;

import java.io.Serializable;
import java.util.ArrayList;

public class TicketOrder implements Serializable {

    private String orderId;
    private String reference;
    /**
     * Set on its own and not kept in step with the size of the ticket list.
     */
    private int quantity;
    private String customerName;

    private ArrayList<Ticket> tickets = new ArrayList<Ticket>();
    private ArrayList<TicketSection> products = new ArrayList<TicketSection>();

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * Duplicates and null are appended as given, in call order.
     */
    public void addTicket(Ticket ticket) {
        this.tickets.add(ticket);
    }

    public void addProduct(TicketSection section) {
        this.products.add(section);
    }

    public String getReference() {
        return reference;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public ArrayList<Ticket> getTickets() {
        return tickets;
    }

    public ArrayList<TicketSection> getProducts() {
        return products;
    }

    public String getOrderId() {
        return orderId;
    }


}
