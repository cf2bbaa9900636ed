/*
 * Sparse sheet storage: cells sit in a row-to-column nested map and are created only when getECell
 * first asks for them, each as a StyleCell. Creating a cell widens the used-area bounds, which
 * never shrink; the value and header start offsets are plain fields, all 0 until set.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A sheet of cells kept by position. On a dynamic sheet the column headers are the top rows and
 * the row headers the left columns: header members begin at dimRowStart/dimColStart and values
 * at valueAreaRowStart/valueAreaColStart.
 */
public class Sheet implements ISheet, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Row -> column -> cell; a missing entry means that cell was never requested.
     */
    private Map<Integer, Map<Integer, ECell>> cells = new HashMap<>();
    private int realMaxRows = 0;
    private int realMaxCols = 0;
    private int valueAreaRowStart = 0;
    private int valueAreaColStart = 0;
    private int dimRowStart = 0;
    private int dimColStart = 0;
    /**
     * Changed only through setIsdatachanged; nothing in this class sets it when cells change.
     */
    private boolean isdatachanged = false;

    @Override
    public ECell getECell(int row, int col) {
        // Even a read creates the row map and the cell, so probing a far position enlarges the
        // sheet.
        Map<Integer, ECell> rowCells = cells.computeIfAbsent(row, r -> new HashMap<>());
        ECell cell = rowCells.get(col);
        if (cell == null) {
            cell = new StyleCell(row, col);
            rowCells.put(col, cell);
            // the used area grows to take in every cell created
            realMaxRows = Math.max(realMaxRows, row + 1);
            // Example: on an empty sheet getECell(4, 7) sets realMaxRows to 5 and realMaxCols to
            // 8; a later getECell(2, 9) leaves rows at 5 and raises columns to 10.
            realMaxCols = Math.max(realMaxCols, col + 1);
        }
        return cell;
    }

    @Override
    public int getRealMaxRows() {
        return realMaxRows;
    }

    @Override
    public int getRealMaxCols() {
        return realMaxCols;
    }

    @Override
    public int getValueAreaRowStart() {
        return valueAreaRowStart;
    }

    public void setValueAreaRowStart(int valueAreaRowStart) {
        this.valueAreaRowStart = valueAreaRowStart;
    }

    @Override
    public int getValueAreaColStart() {
        return valueAreaColStart;
    }

    public void setValueAreaColStart(int valueAreaColStart) {
        this.valueAreaColStart = valueAreaColStart;
    }

    @Override
    public int getDimRowStart() {
        return dimRowStart;
    }

    public void setDimRowStart(int dimRowStart) {
        this.dimRowStart = dimRowStart;
    }

    @Override
    public int getDimColStart() {
        return dimColStart;
    }

    public void setDimColStart(int dimColStart) {
        this.dimColStart = dimColStart;
    }

    @Override
    public boolean isIsdatachanged() {
        return isdatachanged;
    }

    @Override
    public void setIsdatachanged(boolean isdatachanged) {
        this.isdatachanged = isdatachanged;
    }
}
