package kd.epm.eb.spread.command.rangedefined;

/**
 * A block of cells: start row and column, and how many rows and columns it spans.
 */
public class CellArea {

    private int startRow;
    private int startCol;
    private int rowCount;
    private int colCount;

    /**
     * The last two values are counts, not end positions: CellArea(2, 3, 1, 4) covers row 2,
     * columns 3 to 6.
     */
    public CellArea(int startRow, int startCol, int rowCount, int colCount) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.rowCount = rowCount;
        this.colCount = colCount;
    }

    /**
     * Returns the start row, not a count.
     */
    public int getRow() {
        return startRow;
    }

    public int getCol() {
        return startCol;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColCount() {
        return colCount;
    }
}
