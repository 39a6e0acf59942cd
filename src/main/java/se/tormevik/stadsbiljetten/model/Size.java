/*
 * Serializable pair of integer width and height plus two float ratios. TicketProduct also reuses
 * it as a price entry, keyed by width with the price in the width ratio.
 */
package se.tormevik.stadsbiljetten.model;

import java.io.Serializable;

public class Size implements Serializable {
    private int width;
    private int height;
    private float widthRatio;
    private float heightRatio;

    public int getWidth() {
        return width;
    }

    public void setWidthRatio(float widthRatio) {
        this.widthRatio = widthRatio;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeightRatio(float heightRatio) {
        this.heightRatio = heightRatio;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Casts toward zero, so a stored 2.9f returns 2 and -1.5f returns -1.
     */
    public int getWidthRatio() {
        return (int) widthRatio;
    }
}
