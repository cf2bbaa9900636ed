/*
 * Applies data-lock styling to a fixed-layout spreadsheet by checking dimension members against
 * the model's data-lock cache. It builds a member array whose slot positions come from the
 * control-dimension map, filling it first from the sheet's page-view dimensions and then, for each
 * area, from that area's page dimensions. When every slot is filled, one cache lookup decides
 * whether the whole sheet or the whole area is locked. Otherwise the remaining slots are filled
 * from row headers, column headers or both, and the matching rows, columns or single cells are
 * added to the context's styles. Every lookup works on its own copy of the array, so values set
 * for one area, row or column never carry into the next.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockUtils;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

import org.apache.commons.collections4.CollectionUtils;

/**
* @Description: 数据锁->单元格锁
*/
public class FixDataLockCellLockController implements ISpreadLockControl {
    private final static Log log = LogFactory.getLog(FixDataLockCellLockController.class);

    @Override
    public void controlfix(FixSpreadLockContext styleControlContext) {
        Long bizModel = styleControlContext.getEbSpreadManager().getBusModelid();
        Long modelId = styleControlContext.getEbSpreadManager().getModelobj().getId();
        IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelId, bizModel);
        // Maps each controlled dimension number to its slot in the array passed to isDataLock, so
        // the array length equals the map size and slot order follows the map's values, not
        // iteration order.
        Map<String, Integer> controlDimNumbers = BgmdDataLockUtils.getControlDimNumberMap();
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        // Slots start as null, and a null slot means the dimension is not yet fixed, which
        // checkFull reads as not full.
        String[] members = new String[controlDimNumbers.size()];
        //添加页面环境维度
        for (Map.Entry<String, PageViewDimMember> entry : ebSpreadManager.getPageViewDims().entrySet()) {
            String dimNumber = entry.getKey();
            // A page-view dimension with no member leaves its slot null, which keeps the sheet
            // from counting as fully fixed.
            String memNumber = entry.getValue() == null ? null : entry.getValue().getNumber();
            if (controlDimNumbers.containsKey(dimNumber)) {
                members[controlDimNumbers.get(dimNumber)] = memNumber;
            }
        }
        //页面整张表全部锁定
        if (checkFull(members)) {
            // 全部锁定
            if (dataLockCache.isDataLock(members)) {
                // Locking the whole sheet here means the per-area branch below never runs, since
                // it sits in the else.
                styleControlContext.lockAllData(null, "#E6E8EE");
                log.info("locked by FixDataLockCellLockController");
            }
        } else {
            // Each area starts again from the sheet-level slots, so one area's page members never
            // affect another area.
            for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {
                // 参与锁定的member列表clone
                String[] members2 = copyMembers(members);
                //添加分页维度
                Map<String, PageViewDimMember> pageViewDimMemberMap = multiAreaManager.getAreaPageViewDims();
                // Area page dimensions overwrite any sheet-level value for the same dimension in
                // this area's copy.
                for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                    String dimNumber = entry.getKey();
                    String memNumber = entry.getValue() == null ? null : entry.getValue().getNumber();
                    if (controlDimNumbers.containsKey(entry.getKey())) {
                        members2[controlDimNumbers.get(dimNumber)] = memNumber;
                    }
                }
                //页面环境和分页将所有维度填满
                if (checkFull(members2)) {
                    // 全部锁定
                    if (dataLockCache.isDataLock(members2)) {
                        MultiAreaManager.ValueArea valueArea = multiAreaManager.getValueAreaStart();
                        //y坐标差,x坐标差
                        int rows = multiAreaManager.getAreaRange().getY_end() - valueArea.getData_row_start() + 1;
                        int cols = multiAreaManager.getAreaRange().getX_end() - valueArea.getData_col_start() + 1;
                        AreasStyle areasStyle = styleControlContext.getAreaStyle("#000000", "#FFF8E1");
                        areasStyle.getRange().add(new CellArea(valueArea.getData_row_start(), valueArea.getData_col_start(), rows, cols));
                        // One style is added for each locked area, and it covers all of that
                        // area's values.
                        styleControlContext.getAreasStyles().add(areasStyle);
                    }
                } else {
                    //获取当前分页的行列维度
                    List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
                    List<String> rowdimnumbers = multiAreaManager.getRowpartitionDims();
                    List<List<CellDimMember>> coldimmems = multiAreaManager.getColpartitionDimMems();
                    List<String> coldimnumbers = multiAreaManager.getColpartitionDims();
                    //统计出行列中被控制的维度位置，只存在一个轴的情况下不需要笛卡尔
                    List<Pair<Integer, Integer>> rowPairs = genPairs(controlDimNumbers, rowdimnumbers);
                    List<Pair<Integer, Integer>> colPairs = genPairs(controlDimNumbers, coldimnumbers);
                    //行维度为空，以列维度进行锁定
                    if (rowPairs.isEmpty()) {
                        genCellDataLockByOneAxis(styleControlContext, multiAreaManager, dataLockCache, coldimmems, colPairs, members2, false);
                    }
                    //列维度为空，以行维度进行锁定
                    else if (colPairs.isEmpty()) {
                        genCellDataLockByOneAxis(styleControlContext, multiAreaManager, dataLockCache, rowdimmems, rowPairs, members2, true);
                    }
                    //行维度和列维度都存在控制维度,只能精准到单元格
                    else {
                        genCellDataLockByTwoAxis(styleControlContext, multiAreaManager, dataLockCache, rowPairs, colPairs, members2);
                    }
                }
            }
        }
    }

    /**
     * Walks each row or column header, copies the fixed slots, fills the axis-controlled slots
     * from that header's cells and, if the cache reports a lock, locks the whole row or column by
     * its index in the header list.
     */
    private void genCellDataLockByOneAxis(FixSpreadLockContext styleControlContext, MultiAreaManager multiAreaManager, IBgmdDataLockCache dataLockCache, List<List<CellDimMember>> rowcoldimmems, List<Pair<Integer, Integer>> rowcolPairs, String[] members, boolean isRow) {
        //根据统计出来的维度位置添加控制维度
        for (int rowcol = 0; rowcol < rowcoldimmems.size(); rowcol++) {
            List<CellDimMember> cellDimMembers = rowcoldimmems.get(rowcol);
            //空行(列)
            if (CollectionUtils.isEmpty(cellDimMembers)) {
                continue;
            }
            //复制数据锁所需的维度值，避免前序筛选的其它行列的属性值对结果有影响
            String[] currentMembers = copyMembers(members);
            boolean isFack = false;
            for (Pair<Integer, Integer> pair : rowcolPairs) {
                // p1 indexes the header's cell list and p2 the slot, so a controlled dimension
                // found at header position 1 with slot 0 writes cell 1's member number into slot
                // 0.
                CellDimMember cellDimMember = cellDimMembers.get(pair.p1);
                if (cellDimMember == null) {
                    isFack = true;
                    break;
                }
                currentMembers[pair.p2] = cellDimMember.getDimMemberNumber();
            }
            //防止表头出现特殊的行列，例如合计行
            if (isFack) {
                continue;
            }
            // A header is locked only when every pair found a member. Headers with a null cell at
            // a controlled position were already skipped above.
            if (dataLockCache.isDataLock(currentMembers)) {
                styleControlContext.lockRowCol("#000000", "#FFF8E1", rowcol, multiAreaManager, isRow);
            }
        }
    }

    /**
     * Builds the Cartesian product of rows and columns, fills the slots from both headers and
     * marks each locked cell as a 1×1 area offset from the value-area start. For example, a start
     * of (5,2) with row 1 and column 3 gives cell (6,5). All cells share one style.
     */
    private void genCellDataLockByTwoAxis(FixSpreadLockContext styleControlContext, MultiAreaManager multiAreaManager, IBgmdDataLockCache dataLockCache, List<Pair<Integer, Integer>> rowPairs, List<Pair<Integer, Integer>> colPairs, String[] members) {
        //按单元格锁定
        List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
        List<List<CellDimMember>> coldimmems = multiAreaManager.getColpartitionDimMems();
        AreasStyle areasStyle = styleControlContext.getAreaStyle("#000000", "#FFF8E1");
        MultiAreaManager.ValueArea valueAreaPoint = multiAreaManager.getValueAreaStart();
        for (int row = 0; row < rowdimmems.size(); row++) {
            List<CellDimMember> cellDimMembers = rowdimmems.get(row);
            //空行
            if (CollectionUtils.isEmpty(cellDimMembers)) {
                continue;
            }
            // Copied once per row, so these row values are shared by all of its columns.
            String[] currentMembers = copyMembers(members);
            boolean isFack = false;
            for (Pair<Integer, Integer> firstPair : rowPairs) {
                CellDimMember cellDimMember = cellDimMembers.get(firstPair.p1);
                if (cellDimMember == null) {
                    isFack = true;
                    break;
                }
                currentMembers[firstPair.p2] = cellDimMember.getDimMemberNumber();
            }
            if (isFack) {
                continue;
            }
            for (int col = 0; col < coldimmems.size(); col++) {
                List<CellDimMember> cellDimMembers2 = coldimmems.get(col);
                //空列
                if (CollectionUtils.isEmpty(cellDimMembers2)) {
                    continue;
                }
                // Copied again per column, so one column's members never leak into the next column
                // of the same row.
                String[] currentMembers2 = copyMembers(currentMembers);
                isFack = false;
                for (Pair<Integer, Integer> secondPair : colPairs) {
                    CellDimMember cellDimMember = cellDimMembers2.get(secondPair.p1);
                    if (cellDimMember == null) {
                        isFack = true;
                        break;
                    }
                    currentMembers2[secondPair.p2] = cellDimMember.getDimMemberNumber();
                }
                if (isFack) {
                    continue;
                }
                if (dataLockCache.isDataLock(currentMembers2)) {
                    areasStyle.getRange().add(new CellArea(valueAreaPoint.getData_row_start() + row, valueAreaPoint.getData_col_start() + col, 1, 1));
                }
            }
        }
        // Adds the shared style only if at least one cell was marked, so no empty style reaches
        // the context.
        if (!areasStyle.getRange().isEmpty()) {
            styleControlContext.getAreasStyles().add(areasStyle);
        }
    }

    /**
     * 找出行或列维度中属于控制维度的位置
     *
     * @param controlDimNumbers 控制的维度
     * @param colpartitionDims  行或列维度
     * @return 返回交集下标（行列维度下标，控制维度位置）
     */
    private List<Pair<Integer, Integer>> genPairs(Map<String, Integer> controlDimNumbers, List<String> colpartitionDims) {
        // Pairs come out in header order. For example, header dims [Account, Entity] with control
        // map {Entity:0, Period:1} give [(1,0)].
        List<Pair<Integer, Integer>> colPairs = new ArrayList<>(10);
        for (int i = 0; i < colpartitionDims.size(); i++) {
            String dimNumber = colpartitionDims.get(i);
            if (controlDimNumbers.containsKey(dimNumber)) {
                colPairs.add(new Pair<>(i, controlDimNumbers.get(dimNumber)));
            }
        }
        return colPairs;
    }

    private String[] copyMembers(String[] members) {
        String[] currentMembers = new String[members.length];
        // A shallow copy is enough, because only slot references are replaced and the strings
        // themselves are never changed.
        System.arraycopy(members, 0, currentMembers, 0, members.length);
        return currentMembers;
    }

    /**
     * Returns true only when no slot is null. An empty array from an empty control map also counts
     * as full, so a whole-sheet lookup is made.
     */
    private boolean checkFull(String[] members) {
        for (String member : members) {
            if (member == null) {
                return false;
            }
        }
        return true;
    }
}
