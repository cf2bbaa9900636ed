package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One cell of a sheet: its position, value and the user objects the report keeps on it
 * ("ut" update time, "number"/"name"/"simplename" of a floated member, "needPasteValue").
 */
public class ECell implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;
    private int col;
    private Object value;
    /**
     * Starts empty; setUserObject adds or overwrites a single key.
     */
    private Map<String, Object> userObject = new HashMap<>();
    /**
     * Cells are not floating unless marked.
     */
    private boolean floatCell = false;

    /**
     * Leaves the position at row 0, column 0.
     */
    public ECell() {
    }

    public ECell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Returns the live map, so changes to it change the cell.
     */
    public Map<String, Object> getUserObject() {
        return userObject;
    }

    public void setUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    public boolean isFloatCell() {
        return floatCell;
    }

    public void setFloatCell(boolean floatCell) {
        this.floatCell = floatCell;
    }
}
