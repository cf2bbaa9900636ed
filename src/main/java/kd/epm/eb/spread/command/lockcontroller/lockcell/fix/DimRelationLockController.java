/*
 * Locks spreadsheet cells whose mix of page, row and column dimension members breaks the dimension
 * relations set up for the report process. Both entry points load the dimension relation map and
 * the member relation map from ReportHelper and test member combinations with
 * DimensionRelationUtils.isInvalidMemberMap, where a false result marks a combination as breaking
 * a relation. The page members are tested once, the row members once per row, and the column
 * members once per cell. The control path walks every sheet of the book and locks StyleCell
 * objects directly. The controlfix path walks every multi-area manager and adds a grey locked
 * AreasStyle to the context.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.ReportHelper;

public class DimRelationLockController implements ISpreadLockControl {

    /**
     * Form view passed to ReportHelper so it can load the relation maps for the report process.
     */
    private IFormView view;

    public DimRelationLockController(IFormView view) {
        this.view = view;
    }

    @Override
    public void control(SpreadLockContext styleControlContext) {
        //设置空白的维度关系单元格锁定
        lockVoidRelationMemberCell(styleControlContext);
    }

    @Override
    public void controlfix(FixSpreadLockContext fixSpreadLockContext) {
        lockVoidRelationMemberCellFix(fixSpreadLockContext);
    }

    /**
     * 锁定未配置维度关系的单元格
     *
     * @param styleControlContext
     */
    private void lockVoidRelationMemberCell(SpreadLockContext styleControlContext) {
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        IModelCacheHelper modelCache = ebSpreadManager.getModelCacheHelper();
        Long processId = ebSpreadManager.getReportProcessId();
        //维度关联关系 <[目标维度] [相关维度]>，<维度A，维度B> [表示维度A的成员受控于维度B的成员]
        Map<String, List<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, processId);
        // With no dimension relations nothing can be broken, so the method returns before the
        // member relation map is loaded.
        if (dimRelationMap.isEmpty()) {
            return;
        }
        //维度成员关系 <[目标维度]，<[目标维度成员]，[关联维度成员集合]>>
        Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap = ReportHelper.getDimMemRelationMap(view, processId);
        IEBook ebook = ebSpreadManager.getEbook();
        if (ebook == null) {
            return;
        }

        //页维度成员号
        boolean pageDimIsinvalid = true;
        Map<String, PageViewDimMember> pageViewDimMemberMap = ebSpreadManager.getPageViewDims();
        // Holds only page dimensions that have a member number; entries with a null value or a
        // null number are left out. This differs from the fix path, which keeps them with an empty
        // string.
        Map<String, String> pageDimMemberMap = new HashMap<>(16);
        if (pageViewDimMemberMap != null) {
            for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                if (entry.getValue() == null || entry.getValue().getNumber() == null) {
                    continue;
                }
                pageDimMemberMap.put(entry.getKey(), entry.getValue().getNumber());
            }
            // If there are no page view dims, pageDimIsinvalid stays true, so the page is treated
            // as satisfying the relations. A false result here sends every row to the branch that
            // locks whole column ranges.
            pageDimIsinvalid = DimensionRelationUtils.isInvalidMemberMap(modelCache, pageDimMemberMap, dimRelationMap, relationMemberMap);
        }

        // 加载sheet的单元锁
        Iterator<ISheet> iterator = ebook.iterator();
        while (iterator.hasNext()) {
            //被锁的单元坐标
            List<Integer[]> lockIndex = new ArrayList<>(16);
            ISheet sheet = iterator.next();
            //锁定区域的最大边界：行范围[rowStart,rowEnd) ,列范围:[colStart,colEnd)
            int rowStart = Math.max(sheet.getDimRowStart(), 0);
            int rowEnd = sheet.getRealMaxRows();
            int colStart = Math.max(sheet.getDimColStart(), 0);
            int colEnd = sheet.getRealMaxCols();

            //行区域是否存在维度的控制关系
            List<String> rowpartitionDims = ebSpreadManager.getRowpartitionDims();
            boolean rowDimInRelation = false;
            // A row dimension counts if it is a relation target or appears in any
            // related-dimension list, as tested by isRelationDim.
            for (String dim : rowpartitionDims) {
                if (isRelationDim(dimRelationMap, dim)) {
                    rowDimInRelation = true;
                    break;
                }
            }
            //列区域是否存在维度的控制关系
            List<String> colpartitionDims = ebSpreadManager.getColpartitionDims();
            boolean colDimInRelation = false;
            for (String dim : colpartitionDims) {
                if (isRelationDim(dimRelationMap, dim)) {
                    colDimInRelation = true;
                    break;
                }
            }
            //无关联关系
            if (pageDimIsinvalid && !rowDimInRelation && !colDimInRelation) {
                continue;
            }


            /*
             * 循环的逻辑：
             * 若页维度关系被破坏，则遍历所有行、所有列，锁定所有行列交叉区域
             * 若页维度关系没有被破坏，则再遍历行维度是否存在关系，若行关系被破坏的，则继续以列为循环，找出列成员中的行关系破坏的成员，锁定该单元格
             * 若行关系没有被破坏，再遍历列维度是否存在关系，若列关系被破坏的，则继续以行为循环，找出行成员中的列关系破坏的成员，锁定该单元格
             * */
            for (int i = rowStart; i < rowEnd; i++) {
                if (pageDimIsinvalid) {
                    //若页维度关系没有被破坏，则逐行逐列校验行列维度关系
                    Map<String, String> dimMemberMap = new HashMap<>(pageDimMemberMap);
                    boolean rowDimIsInvalid = true;

                    if (rowDimInRelation) {
                        Map<String, CellDimMember> rowDims = ebSpreadManager.getRowpartitionDimMemsByRow(i);
                        // A row without row-dimension members is skipped entirely, so none of its
                        // cells are locked on this branch.
                        if (rowDims == null || rowDims.size() == 0) {
                            continue;
                        }
                        Map<String, String> rowDimMemberMap = rowDims.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue().getDimMemberNumber()));
                        dimMemberMap.putAll(rowDimMemberMap);

                        // Tests page plus row members together. If this returns false, every
                        // column of the row is locked by the else branch below.
                        rowDimIsInvalid = DimensionRelationUtils.isInvalidMemberMap(modelCache, dimMemberMap, dimRelationMap, relationMemberMap);
                    }
                    for (int j = colStart; j < colEnd; j++) {
                        // When the row passes but no column dimension is related, nothing in the
                        // row is locked.
                        if (rowDimIsInvalid) {
                            if (colDimInRelation) {
                                Map<String, CellDimMember> colDims = ebSpreadManager.getColpartitionDimMemsByCol(j);
                                if (colDims == null || colDims.size() == 0) {
                                    continue;
                                }
                                ECell eCell1 = sheet.getECell(i, j);
                                // Cells that are already locked are skipped, so they are not added
                                // to lockIndex a second time.
                                if (eCell1 instanceof StyleCell) {
                                    StyleCell eCell = (StyleCell)sheet.getECell(i, j);
                                    if (eCell.isLocked()) {
                                        continue;
                                    }
                                }
                                Map<String, String> colDimMemberMap = colDims.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue().getDimMemberNumber()));
                                // Column members go into the row's shared map, so each column
                                // replaces the previous column's values for the same dimension
                                // keys.
                                dimMemberMap.putAll(colDimMemberMap);
                                boolean colDimIsInvalid = DimensionRelationUtils.isInvalidMemberMap(modelCache, dimMemberMap, dimRelationMap, relationMemberMap);
                                if (!colDimIsInvalid) {
                                    //该单元格破坏了行列维度之间的维度关系
                                    lockIndex.add(new Integer[]{i, j});
                                }
                            }
                        } else {
                            //该单元格破坏了行列维度之间的维度关系
                            lockIndex.add(new Integer[]{i, j});
                        }
                    }
                } else {
                    //若页维度关系被破坏，则锁定所有行列交叉区域
                    for (int j = colStart; j < colEnd; j++) {
                        // When the page members fail, every cell whose column has members and is
                        // not already locked gets locked, with no row or column check.
                        Map<String, CellDimMember> colDims = ebSpreadManager.getColpartitionDimMemsByCol(j);
                        if (colDims == null || colDims.size() == 0) {
                            continue;
                        }
                        ECell eCell1 = sheet.getECell(i, j);
                        if (eCell1 instanceof StyleCell) {
                            StyleCell eCell = (StyleCell)sheet.getECell(i, j);
                            if (eCell.isLocked()) {
                                continue;
                            }
                        }
                        lockIndex.add(new Integer[]{i, j});
                    }
                }
            }
            // The cells are locked on the sheet first, and then the same per-sheet list is handed
            // to the context, once for each sheet.
            this.lockSheetCell(sheet, lockIndex);
            styleControlContext.setLockCells(lockIndex);
        }
    }

    /**
     * 锁定未配置维度关系的单元格
     *
     * @param fixSpreadLockContext
     */
    private void lockVoidRelationMemberCellFix(FixSpreadLockContext fixSpreadLockContext) {
        IEbSpreadManager ebSpreadManager = fixSpreadLockContext.getEbSpreadManager();

        // 加载sheet的单元锁
        if (ebSpreadManager == null) {
            return;
        }
        List<MultiAreaManager> multiAreaManager = ebSpreadManager.getMultiAreaManager();
        if (multiAreaManager == null || multiAreaManager.size() == 0) {
            return;
        }
        IModelCacheHelper modelCache = ebSpreadManager.getModelCacheHelper();
        Long processId = ebSpreadManager.getReportProcessId();
        //维度关联关系 <[目标维度] [相关维度]>，<维度A，维度B> [表示维度A的成员受控于维度B的成员]
        Map<String, List<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, processId);
        if (dimRelationMap.isEmpty()) {
            return;
        }
        //维度成员关系 <[目标维度]，<[目标维度成员]，[关联维度成员集合]>>
        Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap = ReportHelper.getDimMemRelationMap(view, processId);

        //页维度成员号
        boolean pageDimIsinvalid = true;
        Map<String, PageViewDimMember> pageViewDimMemberMap = ebSpreadManager.getPageViewDims();
        Map<String, String> pageDimMemberMap = new HashMap<>(16);
        if (pageViewDimMemberMap != null) {
            //备注：这里没有过滤掉值为null的Key 防止影响成功维度个数
            pageDimMemberMap = pageViewDimMemberMap.entrySet().stream().filter(Objects::nonNull)
                    .collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue() != null && kv.getValue().getNumber() != null ? kv.getValue().getNumber() : ""));
            pageDimIsinvalid = DimensionRelationUtils.isInvalidMemberMap(modelCache, pageDimMemberMap, dimRelationMap, relationMemberMap);
        }

        for (MultiAreaManager areaManager : multiAreaManager) {
            if (areaManager == null) {
                continue;
            }
            //被锁的单元坐标
            List<Integer[]> lockIndex = new ArrayList<>(16);
            RangeModel areaRange = areaManager.getAreaRange();
            if (areaRange == null) {
                continue;
            }
            MultiAreaManager.ValueArea areaStart = areaManager.getValueAreaStart();
            if (areaStart == null) {
                continue;
            }
            //值区域锁定范围： 行范围[rowStart,rowEnd]  ,列范围:[colStart,colEnd]
            int colStart = areaStart.getCol_start();
            int colEnd = areaRange.getXEnd();
            int rowStart = areaStart.getRow_start();
            int rowEnd = areaRange.getYEnd();

            //行区域是否存在维度的控制关系
            List<String> rowpartitionDims = areaManager.getRowpartitionDims();
            //列区域是否存在维度的控制关系
            List<String> colpartitionDims = areaManager.getColpartitionDims();

            boolean rowDimInRelation = false;
            // The labelled block makes break leave the block on the first related dimension. A
            // null dimension list leaves the flag false.
            before:
            {
                if (rowpartitionDims != null) {
                    for (String dim : rowpartitionDims) {
                        if (isRelationDim(dimRelationMap, dim)) {
                            rowDimInRelation = true;
                            break before;
                        }
                    }
                }
            }

            boolean colDimInRelation = false;
            after:
            {
                if (colpartitionDims != null) {
                    for (String dim : colpartitionDims) {
                        if (isRelationDim(dimRelationMap, dim)) {
                            colDimInRelation = true;
                            break after;
                        }
                    }
                }
            }
            //无关联关系
            if (pageDimIsinvalid && !rowDimInRelation && !colDimInRelation) {
                continue;
            }


            /*
             * 循环的逻辑：
             * 若页维度关系被破坏，则遍历所有行、所有列，锁定所有行列交叉区域
             * 若页维度关系没有被破坏，则再遍历行维度是否存在关系，若行关系被破坏的，则继续以列为循环，找出列成员中的行关系破坏的成员，锁定该单元格
             * 若行关系没有被破坏，再遍历列维度是否存在关系，若列关系被破坏的，则继续以行为循环，找出行成员中的列关系破坏的成员，锁定该单元格
             * */
            for (int i = rowStart; i <= rowEnd; i++) {
                // The area manager is indexed relative to the value area start. For example, with
                // rowStart 5 and i = 7, area row 2 is read.
                Map<String, String> rowDims = getRowpartitionDimMemsByRow(areaManager, i - rowStart);
                if (rowDims == null || rowDims.size() == 0) {
                    continue;
                }
                //行维度含非叶子成员的行不参与锁定
                if (isNotLeaf(modelCache, rowDims)) {
                    continue;
                }
                boolean rowDimIsInvalid = true;
                // A fresh copy of the page members per row keeps the row and column members of
                // earlier rows out of the test.
                Map<String, String> dimMemberMap = new HashMap<>(pageDimMemberMap);
                // The row test runs only when the page passes and a row dimension is related.
                // Otherwise rowDimIsInvalid stays true.
                if (pageDimIsinvalid && rowDimInRelation) {
                    dimMemberMap.putAll(rowDims);
                    rowDimIsInvalid = DimensionRelationUtils.isInvalidMemberMap(modelCache, dimMemberMap, dimRelationMap, relationMemberMap);
                }
                for (int j = colStart; j <= colEnd; j++) {
                    Map<String, String> colDims = getColpartitionDimMemsByCol(areaManager, j - colStart);
                    if (colDims == null || colDims.size() == 0) {
                        continue;
                    }
                    //列维度含非叶子成员的列不参与锁定
                    if (isNotLeaf(modelCache, colDims)) {
                        continue;
                    }

                    // For example, if the page fails, pageDimIsinvalid is false and every leaf
                    // column with members is locked. If the page and row pass and no column
                    // dimension is related, nothing is locked. Only when page and row pass and a
                    // column dimension is related is each cell tested.
                    if (pageDimIsinvalid && rowDimIsInvalid) {
                        if (colDimInRelation) {
                            //列维度存在行列维度之间的维度关系
                            dimMemberMap.putAll(colDims);
                            boolean colDimIsInvalid = DimensionRelationUtils.isInvalidMemberMap(modelCache, dimMemberMap, dimRelationMap, relationMemberMap);
                            if (!colDimIsInvalid) {
                                //该单元格破坏了行列维度之间的维度关系
                                lockIndex.add(new Integer[]{i, j});
                            }
                        }
                    } else {
                        lockIndex.add(new Integer[]{i, j});
                    }
                }
            }
            // The area's isUserStyle flag decides whether the lock style also sets grey background
            // and black text colours.
            lockSheetCellFix(fixSpreadLockContext, lockIndex, areaManager.isUserStyle());
        }
    }

    /**
     * Whether the dimension is a relation's target or one of its related dimensions.
     */
    private static boolean isRelationDim(Map<String, List<String>> dimRelationMap, String dim) {
        // For example, with {A: [B]}, both A and B count as relation dimensions, and C does not.
        return dimRelationMap.containsKey(dim) || dimRelationMap.values().stream().anyMatch(related -> related.contains(dim));
    }

    /**
     * 获取指定行的维度成员，key 是维度编码，value 是维度成员
     *
     * @param areaManager
     * @param row
     * @return
     */
    private Map<String, String> getRowpartitionDimMemsByRow(MultiAreaManager areaManager, int row) {
        // Returns null when the area has no entry for the row. Entries with a null CellDimMember
        // are dropped before getDimMemberNumber is called on them.
        Map<String, CellDimMember> rowDims = areaManager.getRowpartitionDimMemsByRow(row);
        if (rowDims != null) {
            return rowDims.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue().getDimMemberNumber()));
        }
        return null;
    }

    /**
     * 获取指定列的维度成员，key 是维度编码，value 是维度成员
     *
     * @param areaManager
     * @param col
     * @return
     */
    private Map<String, String> getColpartitionDimMemsByCol(MultiAreaManager areaManager, int col) {
        // Same conversion as the row version, applied to area-relative column indexes.
        Map<String, CellDimMember> colDims = areaManager.getColpartitionDimMemsByCol(col);
        if (colDims != null) {
            return colDims.entrySet().stream().filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, kv -> kv.getValue().getDimMemberNumber()));
        }
        return null;
    }

    /**
     * Returns true as soon as any found member is non-leaf. An empty map, or one whose members are
     * all missing from the cache, gives false.
     */
    private boolean isNotLeaf(IModelCacheHelper modelCache, Map<String, String> dimMemberMap) {
        for (Map.Entry<String, String> entry : dimMemberMap.entrySet()) {
            String dimNumber = entry.getKey();
            String memberNumber = entry.getValue();
            Member member = modelCache.getMember(dimNumber, memberNumber);
            if (member != null) {
                if (!member.isLeaf()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * fix 单元格加锁
     *
     * @param fixSpreadLockContext
     * @param lockIndex
     * @param userStyle
     */
    private void lockSheetCellFix(FixSpreadLockContext fixSpreadLockContext, List<Integer[]> lockIndex, boolean userStyle) {
        // An empty list adds no AreasStyle, so no blank style entry reaches the context.
        if (lockIndex == null || lockIndex.size() == 0) {
            return;
        }
        AreasStyle areasStyle = new AreasStyle();
        CellStyleInfo styleInfo = new CellStyleInfo();
        // With a user style, only the lock flag is set and the cell colours stay as they are.
        if (!userStyle) {
            styleInfo.setBkc("#E6E8EE");
            styleInfo.setFrc("#000000");
        }
        styleInfo.setL(true);
        int rowIndex = 0;
        int colIndex = 1;
        // Each {row, col} pair becomes its own CellArea, and neighbouring cells are not merged.
        // For example, {3, 4} becomes new CellArea(3, 4, 1, 1), and pairs that are not two long
        // are ignored.
        List<CellArea> range = new ArrayList<>(lockIndex.size() * 2);
        for (Integer[] indexes : lockIndex) {
            if (indexes != null && indexes.length == 2) {
                CellArea cellArea = new CellArea(indexes[rowIndex], indexes[colIndex], 1, 1);
                range.add(cellArea);
            }
        }
        areasStyle.setStyle(styleInfo);
        areasStyle.setRange(range);
        // The style is appended to the context's list rather than applied to a sheet, so one
        // AreasStyle is added per area that has locked cells.
        fixSpreadLockContext.getAreasStyles().add(areasStyle);
    }

    /**
     * sheet的单元格加锁
     *
     * @param sheet
     * @param lockIndex
     */
    private void lockSheetCell(ISheet sheet, List<Integer[]> lockIndex) {
        // Only StyleCell instances can be locked here. Other cell types and malformed pairs are
        // skipped.
        if (sheet == null || lockIndex == null || lockIndex.size() == 0) {
            return;
        }
        for (Integer[] arr : lockIndex) {
            if (arr == null || arr.length != 2) {
                continue;
            }
            int row = arr[0];
            int col = arr[1];
            ECell eCell = sheet.getECell(row, col);
            if (!(eCell instanceof StyleCell)) {
                continue;
            }
            StyleCell styleCell = (StyleCell)eCell;
            // The grey background and black text are always applied here, unlike lockSheetCellFix,
            // which skips them for user styles.
            styleCell.setLocked(true);
            styleCell.setForeColor("#000000");
            styleCell.setBackColor("#E6E8EE");
        }
    }
}
