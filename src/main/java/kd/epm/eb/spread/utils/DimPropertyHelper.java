package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * Dimension properties shown beside the members of a fixed area's headers. Row headers are the
 * area's left columns and column headers its top rows, counted from the area range start.
 */
public class DimPropertyHelper {

    /**
     * The dimension of the header at a sheet position: the row header of column c when
     * isRowPartition, else the column header of row r; null for a property header or outside the
     * headers.
     */
    public static String getDimNumByPos(MultiAreaManager area, int r, int c, boolean isRowPartition) {
        RangeModel range = area.getAreaRange();
        if (range == null) {
            return null;
        }
        List<IHeaderInfo> headers = isRowPartition ? area.getRowHeaders() : area.getColHeaders();
        // The index is counted from the area range start. For example, x_start 3 and c 5 give
        // header 2.
        int index = isRowPartition ? c - range.getX_start() : r - range.getY_start();
        // Negative or past-the-end indexes give null rather than failing.
        if (headers == null || index < 0 || index >= headers.size()) {
            return null;
        }
        IHeaderInfo header = headers.get(index);
        return "Dimension".equals(header.getType()) ? header.getNumber() : null;
    }

    /**
     * Writes a member's property values (propValues: property number -> value) into the property
     * cells beside the member cell at (r, c), or clears them when member is null. The property
     * cells follow in the next rows when isCol (a column header), else in the next columns; count
     * consecutive member cells are handled. Returns the changed cells at their sheet positions.
     */
    public static List<ECell> setCellProperty(int r, int c, String dimNum, Member member, MultiAreaManager area,
                                              Map<String, Object> propValues, boolean isCol, int count) {
        List<ECell> changed = new ArrayList<>();
        if (dimNum == null || area == null || area.getDimPropertys() == null) {
            return changed;
        }
        List<String> props = area.getDimPropertys().get(dimNum);
        if (props == null || props.isEmpty()) {
            return changed;
        }
        // Base for sheet indexes: the value area start, else the range start, else 0.
        int rowStart = 0;
        int colStart = 0;
        if (area.getValueAreaStart() != null) {
            rowStart = area.getValueAreaStart().getData_row_start();
            colStart = area.getValueAreaStart().getData_col_start();
        } else if (area.getAreaRange() != null) {
            rowStart = area.getAreaRange().getY_start();
            colStart = area.getAreaRange().getX_start();
        }
        ISheet sheet = area.getData().getDataSheet();
        for (int line = 0; line < count; line++) {
            for (int i = 0; i < props.size(); i++) {
                // Example with isCol, r 4, c 6, two properties and count 2: the cells are (5,6),
                // (6,6), (5,7) and (6,7).
                int pr = isCol ? r + 1 + i : r + line;
                int pc = isCol ? c + line : c + 1 + i;
                // only cells inside the area's data sheet are kept
                if (pr < rowStart || pc < colStart) {
                    continue;
                }
                // A null member or no values clears each property cell.
                Object value = member == null || propValues == null ? null : propValues.get(props.get(i));
                ECell cell = sheet.getECell(pr - rowStart, pc - colStart);
                // Cells that already hold the value are neither rewritten nor sent. Null equals
                // null here.
                if (Objects.equals(cell.getValue(), value)) {
                    continue;
                }
                cell.setValue(value);
                ECell sent = new ECell(pr, pc);
                sent.setValue(value);
                changed.add(sent);
            }
        }
        return changed;
    }

    /**
     * The number of property headers the given dimensions show.
     */
    public static int getPropertyCount(Map<String, List<String>> dimPropertys, List<String> dimNums) {
        if (dimPropertys == null || dimNums == null) {
            return 0;
        }
        int count = 0;
        for (String dimNum : dimNums) {
            List<String> props = dimPropertys.get(dimNum);
            // Dimensions without properties add 0, and a dimension listed twice is counted twice.
            if (props != null) {
                count += props.size();
            }
        }
        return count;
    }
}
