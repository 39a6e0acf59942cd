/*
 * Plain holder for start, end and creation times as longs. Its fields are package-private, so
 * other classes in this package can also set them directly.
 */
package se.tormevik.stadsbiljetten.model;

public class TimeStamps {

    long startTime;
    long endTime;
    long creationTime;



    public long getStartTime() {
        return startTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }


    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
