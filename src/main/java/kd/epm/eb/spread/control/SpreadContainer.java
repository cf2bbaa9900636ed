/*
 * Turns server-side cells and styles into lists of maps for the form's Spread control and passes
 * row and column visibility straight through. Values go out keyed by row, column and value. Styles
 * go out either as whole blocks with a lock flag and colours, or cell by cell from a sheet.
 */
package kd.epm.eb.spread.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.spread.Spread;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * The container over the form's spread control: cells go out as maps with the keys the client
 * posts back ("r", "c", "v").
 */
public class SpreadContainer implements ISpreadContainer {
    private final Spread spread;

    public SpreadContainer(Spread spread) {
        this.spread = spread;
    }

    @Override
    public void updateCellValue2(List<ECell> cells) {
        // Each cell becomes its own map, and all of them go to the client in one update call.
        List<Map<String, Object>> values = new ArrayList<>(cells.size());
        for (ECell cell : cells) {
            Map<String, Object> value = new HashMap<>(4);
            value.put("r", cell.getRow());
            value.put("c", cell.getCol());
            value.put("v", cell.getValue());
            values.add(value);
        }
        spread.updateCellValue(values);
    }

    @Override
    public void setRowsVisible(List<Integer> rows, boolean visible) {
        spread.setRowsVisible(rows, visible);
    }

    @Override
    public void setColumnsVisible(List<Integer> cols, boolean visible) {
        spread.setColumnsVisible(cols, visible);
    }

    @Override
    public void setCellStyle(List<AreasStyle> areasStyles) {
        List<Map<String, Object>> styles = new ArrayList<>(areasStyles.size());
        for (AreasStyle areasStyle : areasStyles) {
            // A style with no blocks is skipped, so it sends no entry with an empty range.
            if (areasStyle.getRange() == null || areasStyle.getRange().isEmpty()) {
                continue;
            }
            List<List<Integer>> range = new ArrayList<>(areasStyle.getRange().size());
            for (CellArea area : areasStyle.getRange()) {
                // Each block is sent as [startRow, startCol, rowCount, colCount]; for example
                // CellArea(2, 3, 4, 1) becomes [2, 3, 4, 1].
                range.add(Arrays.asList(area.getRow(), area.getCol(), area.getRowCount(), area.getColCount()));
            }
            CellStyleInfo style = areasStyle.getStyle();
            Map<String, Object> styleMap = new HashMap<>(8);
            styleMap.put("range", range);
            // Null fields of the style are put into the map as null values.
            styleMap.put("l", style.getL());
            styleMap.put("frc", style.getFrc());
            styleMap.put("bkc", style.getBkc());
            styles.add(styleMap);
        }
        spread.setCellStyle(styles);
    }

    @Override
    public void setCellStyle(ISheet sheet) {
        List<Map<String, Object>> styles = new ArrayList<>();
        // Only the value area is scanned, from its start up to, but not including, the real
        // maximum row and column.
        for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                // Every cell in the value area is read as a StyleCell to get its lock flag and
                // colours.
                StyleCell cell = (StyleCell) sheet.getECell(row, col);
                // An unlocked cell with no colours is left out; a locked cell with no colours is
                // still sent, with l set to true.
                if (!cell.isLocked() && cell.getBackColor() == null && cell.getForeColor() == null) {
                    continue;
                }
                Map<String, Object> styleMap = new HashMap<>(8);
                // Entries from a sheet carry a single "r" and "c" instead of a "range" list.
                styleMap.put("r", row);
                styleMap.put("c", col);
                styleMap.put("l", cell.isLocked());
                styleMap.put("frc", cell.getForeColor());
                styleMap.put("bkc", cell.getBackColor());
                styles.add(styleMap);
            }
        }
        spread.setCellStyle(styles);
    }
}
