/*
 * Serializable record of one travel entry: a name, a description, a sequence number, and start and
 * end times.
 */
package se.tormevik.stadsbiljetten.model;

import java.io.Serializable;

public class TravelRecord implements Serializable{

    private String name;
    private String description;
    private int sequence;
    /**
     * Start and end are stored as given; nothing here checks that end follows start.
     */
    private long startTime;
    private long endTime;

    public String getName() {
        return name;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
