package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * Floats members pasted into the float cells of fixed areas.
 */
public class AutoFloatHelper {

    /**
     * Used only to find the model cache when an area has none.
     */
    private IEbSpreadManager spreadManager;
    /**
     * Null means members are still floated but no cells are sent to the client.
     */
    private ISpreadContainer spreadContainer;

    /**
     * The plug-in and its view are not needed to float members; the container sends the cells.
     */
    public AutoFloatHelper(AbstractReportPlugin plugin, IFormView view, IEbSpreadManager spreadManager, ISpreadContainer spreadContainer) {
        this.spreadManager = spreadManager;
        this.spreadContainer = spreadContainer;
    }

    /**
     * Resolves each cell's pasted text ("needPasteValue") to a member of the dimension of its
     * position, by number or else by name. A found member goes into the cell (user objects number,
     * name, simplename; value = name) and into the partition members of the cell's row (area
     * floating along rows) or column. Every cell is then sent to the client with its value, so an
     * unresolved text is replaced by the cell's old value.
     */
    public void autofloatByCtrlVs(Map<MultiAreaManager, List<ECell>> floatCells) {
        // Collects the cells of all areas at sheet positions, so the client gets one update call.
        List<ECell> changed = new ArrayList<>();
        for (Map.Entry<MultiAreaManager, List<ECell>> entry : floatCells.entrySet()) {
            MultiAreaManager area = entry.getKey();
            RangeModel range = area.getAreaRange();
            // An area without a range or without cells is skipped and sends nothing.
            if (range == null || entry.getValue() == null) {
                continue;
            }
            IModelCacheHelper modelCacheHelper = area.getModelCacheHelper();
            // If neither the area nor the spread manager has a model cache, no member is found and
            // every cell is sent with its old value.
            if (modelCacheHelper == null && spreadManager != null) {
                modelCacheHelper = spreadManager.getModelCacheHelper();
            }
            // A value of 0 is read as floating along rows. The header index then comes from the
            // column and the line from the row.
            boolean isRowPartition = area.getFloatonWhere() == 0;
            // Without a value area start, the area range start is the base for both row and
            // column.
            int rowStart = area.getValueAreaStart() == null ? range.getY_start() : area.getValueAreaStart().getData_row_start();
            int colStart = area.getValueAreaStart() == null ? range.getX_start() : area.getValueAreaStart().getData_col_start();
            for (ECell cell : entry.getValue()) {
                // The pasted text is removed even when it resolves to nothing, so a second call on
                // the same cell finds no text.
                Object pasted = cell.getUserObject().remove("needPasteValue");
                // data sheet cells sit relative to the value start
                int r = rowStart + cell.getRow();
                int c = colStart + cell.getCol();
                String dimNum = DimPropertyHelper.getDimNumByPos(area, r, c, isRowPartition);
                Member member = findMember(modelCacheHelper, dimNum, pasted == null ? null : pasted.toString().trim());
                if (member != null) {
                    cell.setUserObject("number", member.getNumber());
                    cell.setUserObject("name", member.getName());
                    cell.setUserObject("simplename", member.getName());
                    cell.setValue(member.getName());
                    // Headers are counted from the area range start, not the value start. For
                    // example, x_start 2 and c 5 give header 3.
                    int headerIndex = isRowPartition ? c - range.getX_start() : r - range.getY_start();
                    putPartitionMember(area, isRowPartition, isRowPartition ? cell.getRow() : cell.getCol(), headerIndex,
                            dimNum, member);
                    // The data sheet is marked changed only when a member was found.
                    area.getData().getDataSheet().setIsdatachanged(true);
                }
                // A new cell carries the sheet position. The data sheet cell keeps its position
                // relative to the value start.
                ECell sent = new ECell(r, c);
                sent.setValue(cell.getValue());
                changed.add(sent);
            }
        }
        // Nothing is sent when no area had cells.
        if (!changed.isEmpty() && spreadContainer != null) {
            spreadContainer.updateCellValue2(changed);
        }
    }

    /**
     * Looks up by number first, then by exact, case-sensitive name. Null or empty text, a missing
     * dimension or a missing cache gives null.
     */
    private Member findMember(IModelCacheHelper modelCacheHelper, String dimNum, String text) {
        if (modelCacheHelper == null || dimNum == null || text == null || text.isEmpty()) {
            return null;
        }
        Member member = modelCacheHelper.getMember(dimNum, text);
        if (member != null) {
            return member;
        }
        List<Member> members = modelCacheHelper.getMembers(dimNum);
        if (members != null) {
            for (Member m : members) {
                // When several members share a name, the first in the list wins.
                if (text.equals(m.getName())) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Sets the member at its header's place in the line's member list. A new line is laid out
     * after the headers: empty places for dimensions, property members for property headers.
     */
    private void putPartitionMember(MultiAreaManager area, boolean isRowPartition, int line, int headerIndex,
                                    String dimNum, Member member) {
        List<List<CellDimMember>> mems = isRowPartition ? area.getRowpartitionDimMems() : area.getColpartitionDimMems();
        List<IHeaderInfo> headers = isRowPartition ? area.getRowHeaders() : area.getColHeaders();
        // Pads with nulls so that index line exists before it is read.
        while (mems.size() <= line) {
            mems.add(null);
        }
        List<CellDimMember> lineMems = mems.get(line);
        // Only a missing or empty line is laid out anew. An existing line keeps its other places,
        // and only this header's place is replaced.
        if (lineMems == null || lineMems.isEmpty()) {
            lineMems = new ArrayList<>();
            for (IHeaderInfo header : headers) {
                if ("Dimension".equals(header.getType())) {
                    lineMems.add(null);
                } else {
                    CellDimMember property = new CellDimMember(header.getNumber(), null);
                    property.setProperty(true);
                    lineMems.add(property);
                }
            }
            mems.set(line, lineMems);
        }
        // Pads when headerIndex lies past the laid-out headers.
        while (lineMems.size() <= headerIndex) {
            lineMems.add(null);
        }
        CellDimMember cellDimMember = new CellDimMember(dimNum, member.getNumber());
        cellDimMember.setIsleaf(member.isLeaf());
        // Records which area the member was floated in.
        cellDimMember.setPartition(area.getAreaIndex());
        lineMems.set(headerIndex, cellDimMember);
    }
}
