/*
 * Mutable, serializable pair of start and end times in milliseconds. The no-argument constructor
 * leaves both at 0, and nothing checks that start comes before end.
 */
package se.tormevik.stadsbiljetten.model;

import java.io.Serializable;

/**
 * A start/end pair in milliseconds.
 */
public class TimeInterval implements Serializable {

    private long start;
    private long end;

    public TimeInterval() {
    }

    public TimeInterval(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }
}
