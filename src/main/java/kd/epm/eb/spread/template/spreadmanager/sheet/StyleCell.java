/*
 * A sheet cell that adds a lock flag, fore and back colours and a number format to ECell's
 * position, value and user objects; it starts unlocked with no style, and Sheet.getECell creates
 * every cell as one.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

/**
 * A cell with its lock state, colours ("#RRGGBB") and number format ("@" for text).
 */
public class StyleCell extends ECell {

    private static final long serialVersionUID = 1L;

    private boolean locked = false;
    /**
     * Colours and format stay null until a setter is called.
     */
    private String foreColor;
    private String backColor;
    private String formatter;

    public StyleCell() {
    }

    public StyleCell(int row, int col) {
        super(row, col);
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getFormatter() {
        return formatter;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }
}
