/*
 * Immutable serializable holder that pairs a stop's display name with its code; both values are
 * set once in the constructor and are only read after that.
 */
package se.tormevik.stadsbiljetten.model;

import java.io.Serializable;

public class StopInfo implements Serializable {
    private final String stopName;
    private final String stopCode;


    public StopInfo(String stopName,  String stopCode) {
        this.stopName = stopName;
        this.stopCode = stopCode;
    }

    public String getStopCode() {
        return stopCode;
    }

    public String getStopName() {
        return stopName;
    }
}
