/*
 * Pairs one CellStyleInfo with the cell blocks it covers, the form SpreadContainer turns into one
 * client style entry.
 */
package kd.epm.eb.spread.command.style;

import java.util.List;

import kd.epm.eb.spread.command.rangedefined.CellArea;

/**
 * One style applied to a list of cell blocks.
 */
public class AreasStyle {

    private List<CellArea> range;
    private CellStyleInfo style;

    public AreasStyle() {
    }

    /**
     * Stores the given list itself rather than a copy.
     */
    public AreasStyle(List<CellArea> range, CellStyleInfo style) {
        this.range = range;
        this.style = style;
    }

    public List<CellArea> getRange() {
        return range;
    }

    public void setRange(List<CellArea> range) {
        this.range = range;
    }

    public CellStyleInfo getStyle() {
        return style;
    }

    public void setStyle(CellStyleInfo style) {
        this.style = style;
    }
}
