/*
 * Plain holder for one stop: full and short name, destination, direction, and integer zone and
 * platform, with no validation.
 */
package se.tormevik.stadsbiljetten.model;

public class Stop {

    private String name;
    private String shortName;
    private String destination;
    private String direction;
    /**
     * Zone and platform default to 0 when not set, so a stored 0 cannot be told apart from a
     * missing value.
     */
    private int zone;
    private int platform;

    public String getName() {
        return name;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getZone() {
        return zone;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public int getPlatform() {
        return platform;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getDirection() {
        return direction;
    }
}
