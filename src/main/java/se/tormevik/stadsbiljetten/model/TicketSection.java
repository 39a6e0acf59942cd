/*
 * Serializable drawing data for one ticket section: a time period, a sort order, up to three
 * colors, a gradient orientation and a rotation. getColorArray converts the stored colors into the
 * int array a gradient needs, and setRotation maps an ordinal to a MoveAngle.
 */
package se.tormevik.stadsbiljetten.model;

import android.graphics.drawable.GradientDrawable;

import java.io.Serializable;
import java.util.ArrayList;

import se.tormevik.stadsbiljetten.ticket.MoveAngle;

public class TicketSection implements Serializable {

    private TimeInterval period;
    private long order;
    /**
     * Matches the three colors that getColorArray handles one by one.
     */
    public final int segmentCount = 3;

    private ArrayList<Integer> colors;
    /**
     * Defaults kept when no orientation or rotation is set.
     */
    private GradientDrawable.Orientation gradientOrientation = GradientDrawable.Orientation.RIGHT_LEFT;
    private MoveAngle rotation = MoveAngle.MOVE_0_DEG;

    /**
     * Starts with an empty color list and an empty period, so these getters return non-null values
     * unless a setter passes null.
     */
    public TicketSection() {
        colors = new ArrayList<>();
        period = new TimeInterval();
    }

    public ArrayList<Integer> getColors() {
        return colors;
    }

    public void addColor(int color) {
        this.colors.add(color);
    }

    public void setColors(ArrayList<Integer> colors) {
        this.colors = colors;
    }

    public void setPeriod(TimeInterval period) {
        this.period = period;
    }

    /**
     * An angle that is not a MoveAngle ordinal leaves the current rotation unchanged.
     */
    public void setRotation(int angle) {
        MoveAngle[] angles = MoveAngle.values();
        for (MoveAngle possibleAngle : angles) {
            if (angle == possibleAngle.ordinal()) {
                this.rotation = possibleAngle;
            }
        }
    }

    // Turns stored 24-bit RGB values into opaque ARGB colors; falls back to grey.
    public int[] getColorArray() {
        // Example: a stored 0xFF0000 minus 0x1000000 is -0x10000, which as a 32-bit int is
        // 0xFFFF0000, opaque red. Stored values are expected to fit in 24 bits.
        int[] numbers = new int[Math.max(colors.size(), 1)];
        switch (colors.size()) {
            case 1:
				numbers[0] = colors.get(0) - 0x1000000;
                break;

            case 2:
				numbers[0] = colors.get(0) - 0x1000000;
				numbers[1] = colors.get(1) - 0x1000000;
                break;

            case 3:
				numbers[0] = colors.get(0) - 0x1000000;
				numbers[1] = colors.get(1) - 0x1000000;
				numbers[2] = colors.get(2) - 0x1000000;
                break;

            // Reached for zero colors, which gives one grey entry. Also reached for four or more,
            // where only the first slot is grey and the rest stay 0.
            default:
				numbers[0] = 0xFFAAAAAA;
		}
        return numbers;
    }

    public MoveAngle getRotation() {
        return rotation;
    }

    /**
     * The int order is widened into the long field.
     */
    public void setOrder(int order) {
        this.order = order;
    }

    public TimeInterval getPeriod() {
        return period;
    }

    public long getOrder() {
        return order;
    }

}
