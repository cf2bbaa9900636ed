package kd.epm.eb.spread.template.spreadmanager.sheet;

public interface ISheet {

    /**
     * The cell at that position; never null, a cell is created on first use.
     */
    ECell getECell(int row, int col);

    /** Exclusive end of the used rows. */
    int getRealMaxRows();

    /** Exclusive end of the used columns. */
    int getRealMaxCols();

    /**
     * First row holding values; the rows above it hold column headers.
     */
    int getValueAreaRowStart();

    int getValueAreaColStart();

    /**
     * First row holding header members.
     */
    int getDimRowStart();

    int getDimColStart();

    boolean isIsdatachanged();

    void setIsdatachanged(boolean isdatachanged);
}
