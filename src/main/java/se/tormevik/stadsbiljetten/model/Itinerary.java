/*
 * Mutable public holder pairing a label with a list of ticket sections.
 */
package se.tormevik.stadsbiljetten.model;

import java.util.ArrayList;

public class Itinerary {
    public String label;
    /**
     * Not initialized here, so it is null until assigned.
     */
    public ArrayList<TicketSection> segments;
}
