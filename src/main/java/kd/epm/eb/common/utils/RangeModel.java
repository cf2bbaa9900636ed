package kd.epm.eb.common.utils;

import java.io.Serializable;

/**
 * A rectangle of cells: x is the column, y the row, both ends inclusive. The two getter families
 * read the same four fields.
 */
public class RangeModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both ends are inclusive, so columns 2 to 4 span x_end - x_start + 1 = 3 columns.
     */
    private int x_start;
    private int x_end;
    private int y_start;
    private int y_end;

    /** Arguments in the order (x_start, y_start, x_end, y_end): start column, start row, end column, end row. */
    public RangeModel(int x_start, int y_start, int x_end, int y_end) {
        this.x_start = x_start;
        this.y_start = y_start;
        this.x_end = x_end;
        this.y_end = y_end;
    }

    public int getX_start() {
        return x_start;
    }

    public int getX_end() {
        return x_end;
    }

    public int getY_start() {
        return y_start;
    }

    public int getY_end() {
        return y_end;
    }

    /**
     * These return the same values as the underscore getters above.
     */
    public int getXStart() {
        return x_start;
    }

    public int getXEnd() {
        return x_end;
    }

    public int getYStart() {
        return y_start;
    }

    public int getYEnd() {
        return y_end;
    }
}
