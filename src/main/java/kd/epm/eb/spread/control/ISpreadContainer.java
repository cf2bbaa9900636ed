package kd.epm.eb.spread.control;

import java.util.List;

import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * What the server sends to the spread control on the client.
 */
public interface ISpreadContainer {

    /**
     * Each cell goes out at its own sheet row and column with its current value.
     */
    void updateCellValue2(List<ECell> cells);

    /**
     * Rows are sheet indexes; the same call shows or hides all of them.
     */
    void setRowsVisible(List<Integer> rows, boolean visible);

    void setColumnsVisible(List<Integer> cols, boolean visible);

    /**
     * Sends styled ranges (fixed reports).
     */
    void setCellStyle(List<AreasStyle> areasStyles);

    /**
     * Sends the lock and colours of every styled value cell of the sheet (dynamic reports).
     */
    void setCellStyle(ISheet sheet);
}
