/*
 * Decides which cells of a fixed-layout spreadsheet become read-only when a change-type member
 * that is a leaf under the ActualChanges member meets a data type other than "Actual" or a version
 * other than "ACTUAL". controlfix first checks that at least one such leaf appears anywhere in the
 * sheet. It then picks a branch by which of the three dimensions the sheet page view fixes: when
 * all three are fixed, one test locks all data at once; otherwise it hands off to helpers that
 * walk each MultiAreaManager's area page view, row partition members and column partition members.
 * The helpers lock whole rows, whole columns or single row/column crossings through
 * FixSpreadLockContext.lockRowCol. Data type and version numbers taken from the sheet page view
 * are kept in two instance fields, which getActualChangesFlag and oneDimInRowColView read later in
 * the same call.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * <p>
 * 固定表样中，变动类型为实际变动类型叶子成员，且数据类型或版本为非实际时，锁定对应的单元格，不可以编辑。
 * </p>
 */
public class FixActualChangesLeafCellLockController implements ISpreadLockControl {
    /**
     * Background color passed to lockAllData when the whole data area of the sheet is locked in
     * one step; row, column and crossing locks further down pass "#000000" and "#FFF8E1" to
     * lockRowCol instead.
     */
    public static final String DARKCOLOR = "#E6E8EE";
    /**
     * Numbers of the three system dimensions, read once from SysDimensionEnum; they serve as keys
     * for the page view maps and the dimension-with-members map, and as entries searched in the
     * row and column dimension lists.
     */
    private static final String CHANGE_TYPE = SysDimensionEnum.ChangeType.getNumber();
    private static final String DATA_TYPE = SysDimensionEnum.DataType.getNumber();
    private static final String VERSION = SysDimensionEnum.Version.getNumber();
    /**
     * Data type number fixed by the sheet page view. controlfix assigns it only in branches where
     * change type is not in the page view, and the instance keeps the value between calls;
     * getActualChangesFlag and oneDimInRowColView read it.
     */
    private String dataTypeNumber;
    /**
     * Version number fixed by the sheet page view, assigned and read under the same rules as
     * dataTypeNumber.
     */
    private String versionNumber;
    private static final Log log = LogFactory.getLog(FixActualChangesLeafCellLockController.class);

    /**
     * Entry point; nothing is locked unless some change-type member used in the sheet is an
     * ActualChanges leaf. The else-if chain tests the sheet page view from most to fewest of the
     * three dimensions, so exactly one branch runs per call. The first four branches have change
     * type in the page view and require that member to be a leaf before anything is locked. The
     * last four leave change type to be resolved per area.
     */
    @Override
    public void controlfix(FixSpreadLockContext styleControlContext) {
        //判断是否有实际变动类型
        if (checkChangeTypeMemberHasActualChangesLeaf(styleControlContext)) {
            // 页区维度数据
            Map<String, PageViewDimMember> pvDimMems = styleControlContext.getEbSpreadManager().getPageViewDims();
            // Each lookup returns null when that dimension is not in the sheet page view, and the
            // pattern of nulls across these three values selects the branch below.
            PageViewDimMember pvDimChangType = pvDimMems.get(CHANGE_TYPE);
            PageViewDimMember pvDimDataType = pvDimMems.get(DATA_TYPE);
            PageViewDimMember pvDimVersion = pvDimMems.get(VERSION);

            // All three are fixed for the whole sheet, so one yes/no decision covers every cell.
            if (pvDimChangType != null && pvDimDataType != null && pvDimVersion != null) { // 页区同时包含变动类型、数据类型、版本三个维度
                String changTypeNumber = pvDimChangType.getNumber();
                // These locals shadow the instance fields of the same name, so this branch leaves
                // the fields as they were.
                String dataTypeNumber = pvDimDataType.getNumber();
                String versionNumber = pvDimVersion.getNumber();
                // Both conditions must hold: the page change type is an ActualChanges leaf, and
                // the data type/version pair is not (Actual, ACTUAL). Example: a leaf change type
                // with data type "Actual" and version "ACTUAL" locks nothing, while the same leaf
                // with version "Plan" locks all data.
                if (checkMemberIsActualChangesLeaf(styleControlContext.getEbSpreadManager(), changTypeNumber) && isNotActualDataTypeOrVersion(dataTypeNumber, versionNumber)) {
                    // A page-level selection applies to every data cell, so the whole data area is
                    // locked in one call instead of row by row; the first argument is passed as
                    // null.
                    styleControlContext.lockAllData(null, DARKCOLOR);
                    // The trailing number in each log message tells which branch produced the
                    // lock.
                    log.info("locked by FixActualChangesLeafCellLockController 1");
                }
            } else if (pvDimChangType != null && pvDimDataType != null) { // 页区包含变动类型、数据类型两个维度
                String changTypeNumber = pvDimChangType.getNumber();
                String dataTypeNumber = pvDimDataType.getNumber();
                if (checkMemberIsActualChangesLeaf(styleControlContext.getEbSpreadManager(), changTypeNumber)) {
                    // Data type numbers are compared with the mixed-case "Actual" and version
                    // numbers with the upper-case "ACTUAL". equals is case-sensitive, so a data
                    // type numbered "ACTUAL" counts as not actual.
                    if (!"Actual".equals(dataTypeNumber)) {
                        // A non-actual data type fails the pair test whatever the version, so the
                        // whole sheet is locked without looking at version.
                        styleControlContext.lockAllData(null, DARKCOLOR);
                        log.info("locked by FixActualChangesLeafCellLockController 2");
                    } else {
                        // Data type is Actual, so the result depends only on version;
                        // oneDimInRowColView locks each area, row or column whose version is not
                        // "ACTUAL".
                        this.oneDimInRowColView(styleControlContext, VERSION);
                    }
                }
            } else if (pvDimChangType != null && pvDimVersion != null) { // 页区包含变动类型、版本两个维度
                String changTypeNumber = pvDimChangType.getNumber();
                String versionNumber = pvDimVersion.getNumber();
                if (checkMemberIsActualChangesLeaf(styleControlContext.getEbSpreadManager(), changTypeNumber)) {
                    if (!"ACTUAL".equals(versionNumber)) {
                        // A non-ACTUAL page version fails the pair test whatever the data type, so
                        // everything is locked.
                        styleControlContext.lockAllData(null, DARKCOLOR);
                        log.info("locked by FixActualChangesLeafCellLockController 3");
                    } else {
                        // Version is ACTUAL, so only data type decides, and it is looked up per
                        // area.
                        this.oneDimInRowColView(styleControlContext, DATA_TYPE);
                    }
                }
            } else if (pvDimChangType != null) { // 页区包含变动类型一个维度
                String changTypeNumber = pvDimChangType.getNumber();
                if (checkMemberIsActualChangesLeaf(styleControlContext.getEbSpreadManager(), changTypeNumber)) {
                    // Change type is a fixed leaf, so every row, column or crossing whose data
                    // type or version is not actual gets locked. No fields are needed because both
                    // dimensions are read from the layout.
                    this.twoDimInRowColViewByDataTypeAndVersion(styleControlContext);
                }
            } else if (pvDimDataType != null && pvDimVersion != null) {
                // Both numbers are stored because oneDimInRowColView, when asked about change
                // type, compares against the fields rather than against parameters.
                this.dataTypeNumber = pvDimDataType.getNumber();
                this.versionNumber = pvDimVersion.getNumber();
                // Change type is the one remaining dimension; it is locked per area, row or column
                // when it is a leaf and the stored pair is not (Actual, ACTUAL).
                this.oneDimInRowColView(styleControlContext, CHANGE_TYPE);
            } else if (pvDimDataType != null) {
                // Only data type is fixed, so it is stored for getActualChangesFlag, and version
                // is named as the dimension read from the layout.
                this.dataTypeNumber = pvDimDataType.getNumber();
                // The stored data type is combined with each layout version; the target must also
                // have a leaf change type to be locked.
                this.twoDimInRowColViewByChangeTypeAndOther(styleControlContext, VERSION);
            } else if (pvDimVersion != null) {
                // Only version is fixed; it is stored, and data type becomes the dimension read
                // per row or column.
                this.versionNumber = pvDimVersion.getNumber();
                this.twoDimInRowColViewByChangeTypeAndOther(styleControlContext, DATA_TYPE);
            } else {
                // None of the three is in the sheet page view, so every combination is worked out
                // from area page views, rows and columns.
                this.threeDimInRowColView(styleControlContext);
            }
        }
    }

    /**
     * 判断变动类型是否包含实际变动类型成员
     *
     * @param styleControlContext
     */
    private boolean checkChangeTypeMemberHasActualChangesLeaf(FixSpreadLockContext styleControlContext) {
        if (styleControlContext == null || styleControlContext.getEbSpreadManager() == null) {
            return false;
        }
        // Change-type member numbers used anywhere in the sheet, keyed by dimension number; null
        // when the sheet has no change-type dimension.
        Set<String> changeTypeMems = styleControlContext.getEbSpreadManager().getAlldimensionWithMembers().get(CHANGE_TYPE);
        if (changeTypeMems != null) {
            IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
            for (String member : changeTypeMems) {
                // Each call rebuilds the leaf list, so the cost grows with members times leaves;
                // the loop returns on the first hit.
                if (checkMemberIsActualChangesLeaf(ebSpreadManager, member))
                    return true;
            }
        }
        return false;

    }

    /**
     * 判断当前成员是否为实际变动类型叶子成员
     *
     * @param ebSpreadManager
     * @param changeTypeMemberNumber
     */
    private boolean checkMemberIsActualChangesLeaf(IEbSpreadManager ebSpreadManager, String changeTypeMemberNumber) {
        // The empty-number guard also covers null members passed from callers that read getNumber
        // or getDimMemberNumber.
        if (ebSpreadManager.getModelobj() == null || StringUtils.isEmpty(changeTypeMemberNumber))
            return false;
        // The model id serves twice: to get a cache helper when the spread manager has none, and
        // for the business-model check.
        Long modelId = ebSpreadManager.getModelobj().getId();
        IModelCacheHelper modelCacheHelper = ebSpreadManager.getModelCacheHelper();
        if (modelCacheHelper == null) {
            // Fallback when the spread manager carries no cache helper; getOrCreate supplies one
            // by model id.
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        // When the model has no member numbered "ActualChanges" in the change-type dimension, the
        // method returns false for every input, so this controller locks nothing.
        Member member = modelCacheHelper.getMember(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges");
        if (null != member) {
            // Without a business model for this model id, the method returns false even for a
            // number that is a real leaf.
            if (CommonUtils.hasBusinessModel(modelId) && StringUtils.isNotEmpty(changeTypeMemberNumber)) {
                // Leaf numbers are collected into a new list on every call and matched with exact,
                // case-sensitive equals. Example: with leaves A1 and A2, "A2" gives true and "a2"
                // gives false.
                List<String> leafMemberNumbers = member.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toList());
                if (leafMemberNumbers.contains(changeTypeMemberNumber)) {
                    return true;
                }
            }

        }
        return false;
    }


    /**
     * 页区已确定其余维度时，剩下的一个维度在行区、列区或区域页区的场景
     *
     * @param styleControlContext
     * @param rowColDimNumber     行列维度编码（变动类型、数据类型或版本）
     */
    private void oneDimInRowColView(FixSpreadLockContext styleControlContext, String rowColDimNumber) {
        if (styleControlContext == null) {
            return;
        }
        // Exactly one of these flags can be true, since the three dimension numbers are compared
        // with equals against the same argument.
        boolean isDataType = rowColDimNumber.equals(DATA_TYPE);
        boolean isVersion = rowColDimNumber.equals(VERSION);
        boolean isChangType = rowColDimNumber.equals(CHANGE_TYPE);
        // Any other dimension number returns without locking.
        if (!isDataType && !isVersion && !isChangType) {
            return;
        }
        // Kept in a local because the change-type test below needs it for every member checked.
        IEbSpreadManager spreadManager = styleControlContext.getEbSpreadManager();

        for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {
            // The partition is chosen by row membership alone. When the dimension is not among the
            // row dimensions, the column lists are taken even if the area page view holds the
            // dimension; the page-view branch below does not use them.
            boolean isInRow = multiAreaManager.getRowpartitionDims().contains(rowColDimNumber);
            List<String> dimNumbers = isInRow ? multiAreaManager.getRowpartitionDims() : multiAreaManager.getColpartitionDims();//行列维度
            List<List<CellDimMember>> rowColDimMems = isInRow ? multiAreaManager.getRowpartitionDimMems() : multiAreaManager.getColpartitionDimMems();// 行列维度成员
            // Row members are taken separately because an area-page lock is applied row by row,
            // whatever partition the dimension would use.
            List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
            // A non-null member means the area fixes this dimension for all of its cells.
            PageViewDimMember pageViewDimMember = multiAreaManager.getAreaPageViewDims().get(rowColDimNumber);//页区维度成员

            // In the page-view branch the flag is decided once per area; in the other branch it is
            // reset for each row or column.
            boolean lock = false;
            if (pageViewDimMember != null) {
                // Both tests below run against the same area member, and only the one matching the
                // dimension kind can set lock. For change type, data type and version come from
                // the fields that controlfix stored. Example: with stored version "Plan", a leaf
                // area change type locks the area.
                String dimMemberNumber = pageViewDimMember.getNumber();
                // 数据类型或版本不是实际
                if ((isDataType && !"Actual".equals(dimMemberNumber)) || (isVersion && !"ACTUAL".equals(dimMemberNumber))) {
                    lock = true;
                }
                // 变动类型是实际变动类型叶子成员，且数据类型或版本为非实际
                if (isChangType && checkMemberIsActualChangesLeaf(spreadManager, dimMemberNumber) && isNotActualDataTypeOrVersion(dataTypeNumber, versionNumber)) {
                    lock = true;
                }
                if (lock) {
                    // Every row index of the area is passed with true, so the whole area is locked
                    // row by row; an area with no row members locks nothing.
                    for (int row = 0; row < rowdimmems.size(); row++) {
                        // 对非actual数据成员行或列锁定
                        styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                    }
                }
            } else {
                // Walks each row or column (per isInRow) of the chosen partition; each entry holds
                // the cell members of one header, in the order of dimNumbers.
                for (int rowcol = 0; rowcol < rowColDimMems.size(); rowcol++) {
                    // The flag must be reset here, or a lock found for one row would carry over to
                    // the next.
                    lock = false;
                    List<CellDimMember> cellDimMembers = rowColDimMems.get(rowcol);
                    // Null or empty headers are skipped and never locked.
                    if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                    // i follows the position in dimNumbers, null members included.
                    int i = 0;
                    for (CellDimMember cellDimMember : cellDimMembers) {
                        // The position counter advances before the null check, so members after a
                        // null entry still line up with their dimension numbers.
                        String dimNumber = dimNumbers.get(i++);
                        if (cellDimMember == null) continue;
                        String dimMemberNumber = cellDimMember.getDimMemberNumber();
                        // Only the member of rowColDimNumber matters; members of other dimensions
                        // in the same header are passed over.
                        if (!rowColDimNumber.equals(dimNumber)) {
                            continue;
                        }
                        // 数据类型或版本是非实际
                        if ((isDataType && !"Actual".equals(dimMemberNumber)) || (isVersion && !"ACTUAL".equals(dimMemberNumber))) {
                            // break ends the scan of this header's members once a failing member
                            // is found; the loop over rows or columns goes on.
                            lock = true;
                            break;
                        }
                        // 变动类型是实际变动类型叶子成员，且数据类型或版本为非实际
                        if (isChangType && checkMemberIsActualChangesLeaf(spreadManager, dimMemberNumber) && isNotActualDataTypeOrVersion(dataTypeNumber, versionNumber)) {
                            lock = true;
                            break;
                        }
                    }
                    // Example: with version in columns and column 3 holding "Plan", lockRowCol
                    // receives 3 and false, locking column 3 only.
                    if (lock) {
                        styleControlContext.lockRowCol("#000000", "#FFF8E1", rowcol, multiAreaManager, isInRow);
                    }
                }
            }
        }
    }


    /**
     * 变动类型在一个页区，数据类型和版本在行or列时
     *
     * @param styleControlContext
     */
    private void twoDimInRowColViewByDataTypeAndVersion(FixSpreadLockContext styleControlContext) {
        if (styleControlContext == null) {
            return;
        }
        for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {
            // Row and column header members of this area; each inner list follows the order of the
            // matching dimension list.
            List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
            List<List<CellDimMember>> coldimmems = multiAreaManager.getColpartitionDimMems();
            List<String> rowdimnums = multiAreaManager.getRowpartitionDims();
            List<String> coldimnums = multiAreaManager.getColpartitionDims();
            // Placement flags for this area. A dimension held in the area page view, or absent
            // from the area, is in neither list, so both of its flags are false.
            boolean isDataTypeInRow = rowdimnums.contains(DATA_TYPE);
            boolean isDataTypeInCol = coldimnums.contains(DATA_TYPE);
            boolean isVersionInRow = rowdimnums.contains(VERSION);
            boolean isVersionInCol = coldimnums.contains(VERSION);
            // Position of the dimension inside each header, taken from rows when present there and
            // from columns otherwise; indexOf yields -1 when the dimension is in neither.
            int dtIndex = isDataTypeInRow ? rowdimnums.indexOf(DATA_TYPE) : coldimnums.indexOf(DATA_TYPE);
            int versionIndex = isVersionInRow ? rowdimnums.indexOf(VERSION) : coldimnums.indexOf(VERSION);
            /** 数据类型和版本都在行 */
            if (isDataTypeInRow && isVersionInRow) {
                for (int row = 0; row < rowdimmems.size(); row++) {
                    List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                    if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                    // Both members come from the same row header. A null member counts as passing
                    // its test, so only a present, non-actual member triggers a lock.
                    CellDimMember dtMember = cellDimMembers.get(dtIndex);
                    CellDimMember versionMember = cellDimMembers.get(versionIndex);
                    // Example: a row with data type "Actual" and version "Plan" is locked;
                    // "Actual" with "ACTUAL" is not; a null data type with version "Plan" still
                    // locks through the version test.
                    if ((dtMember != null && !"Actual".equals(dtMember.getDimMemberNumber())) || (versionMember != null && !"ACTUAL".equals(versionMember.getDimMemberNumber()))) {
                        styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                    }
                }
            }
            /** 数据类型和版本都在列 */
            else if (isDataTypeInCol && isVersionInCol) {
                // Same test applied to column headers when both dimensions sit in columns.
                for (int col = 0; col < coldimmems.size(); col++) {
                    List<CellDimMember> cellDimMembers = coldimmems.get(col);
                    if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                    CellDimMember dtMember = cellDimMembers.get(dtIndex);
                    CellDimMember versionMember = cellDimMembers.get(versionIndex);
                    if ((dtMember != null && !"Actual".equals(dtMember.getDimMemberNumber())) || (versionMember != null && !"ACTUAL".equals(versionMember.getDimMemberNumber()))) {
                        // false marks col as a column index for lockRowCol.
                        styleControlContext.lockRowCol("#000000", "#FFF8E1", col, multiAreaManager, false);
                    }
                }
            }
            /** 数据类型或版本在区域页区，或分别在行和列 */
            else {
                // Reached when the two dimensions do not share a partition: one or both may be in
                // the area page view, or they are split between rows and columns.
                PageViewDimMember dtPageMem = multiAreaManager.getAreaPageViewDims().get(DATA_TYPE);
                PageViewDimMember versionPageMem = multiAreaManager.getAreaPageViewDims().get(VERSION);
                if (dtPageMem != null && versionPageMem != null) {
                    // Both fixed by the area, so one test decides for the whole area and locks
                    // every row or none.
                    if (isNotActualDataTypeOrVersion(dtPageMem.getNumber(), versionPageMem.getNumber())) {
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                        }
                    }
                } else if (dtPageMem != null) {
                    // A non-Actual area data type locks the whole area whatever the version;
                    // otherwise version is checked wherever it sits.
                    if (!"Actual".equals(dtPageMem.getNumber())) {
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                        }
                    } else {
                        // When version is in neither rows nor columns of this area, nothing is
                        // locked here.
                        if (isVersionInRow) {
                            for (int row = 0; row < rowdimmems.size(); row++) {
                                List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                                if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                                // Only the version member of each header matters, because the data
                                // type is known to be Actual.
                                CellDimMember versionMember = cellDimMembers.get(versionIndex);
                                if (versionMember != null && !"ACTUAL".equals(versionMember.getDimMemberNumber())) {
                                    styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                                }
                            }
                        } else if (isVersionInCol) {
                            for (int col = 0; col < coldimmems.size(); col++) {
                                List<CellDimMember> cellDimMembers = coldimmems.get(col);
                                if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                                CellDimMember versionMember = cellDimMembers.get(versionIndex);
                                if (versionMember != null && !"ACTUAL".equals(versionMember.getDimMemberNumber())) {
                                    styleControlContext.lockRowCol("#000000", "#FFF8E1", col, multiAreaManager, false);
                                }
                            }
                        }
                    }
                } else if (versionPageMem != null) {
                    // Mirror of the previous block: the area fixes version, and a non-ACTUAL
                    // version locks every row.
                    if (!"ACTUAL".equals(versionPageMem.getNumber())) {
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                        }
                    } else {
                        // Version is ACTUAL, so each row or column is judged by its data type
                        // alone.
                        if (isDataTypeInRow) {
                            for (int row = 0; row < rowdimmems.size(); row++) {
                                List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                                if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                                CellDimMember dtMember = cellDimMembers.get(dtIndex);
                                if (dtMember != null && !"Actual".equals(dtMember.getDimMemberNumber())) {
                                    styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                                }
                            }
                        } else if (isDataTypeInCol) {
                            for (int col = 0; col < coldimmems.size(); col++) {
                                List<CellDimMember> cellDimMembers = coldimmems.get(col);
                                if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                                CellDimMember dtMember = cellDimMembers.get(dtIndex);
                                if (dtMember != null && !"Actual".equals(dtMember.getDimMemberNumber())) {
                                    styleControlContext.lockRowCol("#000000", "#FFF8E1", col, multiAreaManager, false);
                                }
                            }
                        }
                    }
                } else {
                    //一个区域维度都不在，数据类型和版本分别在行和列
                    // 都在不同的行和列 (DataType in row)
                    if (isDataTypeInRow) {
                        // Data type from each row header is paired with version from each column
                        // header, and each failing pair locks only the single crossing (row, col).
                        // Example: row 0 with "Actual" and column 2 with "Plan" lock crossing (0,
                        // 2), while column 1 with "ACTUAL" leaves (0, 1) editable.
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) continue;
                            CellDimMember dtMember = rowMembers.get(dtIndex);
                            // A null data type skips the whole column scan for that row.
                            if (dtMember != null) {
                                for (int col = 0; col < coldimmems.size(); col++) {
                                    List<CellDimMember> colMembers = coldimmems.get(col);
                                    if (colMembers == null || colMembers.size() == 0) continue;
                                    CellDimMember versionMember = colMembers.get(versionIndex);
                                    if (versionMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                        styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                                    }
                                }
                            }
                        }
                    }
                    // 数据类型和版本都在不同的行和列 (DataType in col)
                    else if (isDataTypeInCol) {
                        // Mirror of the previous loop with roles swapped: version comes from rows
                        // and data type from columns.
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) continue;
                            CellDimMember versionMember = rowMembers.get(versionIndex);
                            if (versionMember != null) {
                                for (int col = 0; col < coldimmems.size(); col++) {
                                    List<CellDimMember> colMembers = coldimmems.get(col);
                                    if (colMembers == null || colMembers.size() == 0) continue;
                                    CellDimMember dtMember = colMembers.get(dtIndex);
                                    if (dtMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                        styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 数据类型或版本之一在页区时，变动类型与另一个维度在行、列或区域页区的场景
     *
     * @param styleControlContext
     * @param rowColDimNumber     数据类型或者版本
     */
    private void twoDimInRowColViewByChangeTypeAndOther(FixSpreadLockContext styleControlContext, String rowColDimNumber) {
        if (styleControlContext == null) {
            return;
        }
        // For either argument the two callers pass, exactly one flag is true; getActualChangesFlag
        // uses them to decide which stored field to pair with a layout value.
        boolean isDataType = rowColDimNumber.equals(DATA_TYPE);
        boolean isVersion = rowColDimNumber.equals(VERSION);
        // Kept in a local because the leaf test runs for many headers or crossings.
        IEbSpreadManager spreadManager = styleControlContext.getEbSpreadManager();

        for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {
            List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
            List<List<CellDimMember>> coldimmems = multiAreaManager.getColpartitionDimMems();
            List<String> rowdimnums = multiAreaManager.getRowpartitionDims();
            List<String> coldimnums = multiAreaManager.getColpartitionDims();
            // Placement of change type and of the other layout dimension; a dimension held in the
            // area page view is in neither list.
            boolean isChangeTypeInRow = rowdimnums.contains(CHANGE_TYPE);//行区是否包含变动类型维度
            boolean isChangeTypeInCol = coldimnums.contains(CHANGE_TYPE);//列区是否包含变动类型维度
            boolean isRowColDimInRow = rowdimnums.contains(rowColDimNumber);//行区是否包含数据类型或者版本
            boolean isRowColDimInCol = coldimnums.contains(rowColDimNumber);//列区是否包含数据类型或者版本

            // Positions are taken from rows when the dimension is there, from columns otherwise,
            // and are -1 when it is in neither.
            int ctIndex = isChangeTypeInRow ? rowdimnums.indexOf(CHANGE_TYPE) : coldimnums.indexOf(CHANGE_TYPE);//变动类型维度成员index
            int rowColDimIndex = isRowColDimInRow ? rowdimnums.indexOf(rowColDimNumber) : coldimnums.indexOf(rowColDimNumber);
            /* ###################################### 以交叉点为判断条件进行锁定 ################################################### */
            // 变动类型和数据类型/版本都在行上
            if (isChangeTypeInRow && isRowColDimInRow) {
                // Both dimensions sit in the row headers, so each row is judged on its own.
                for (int row = 0; row < rowdimmems.size(); row++) {
                    List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                    if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                    CellDimMember ctMember = cellDimMembers.get(ctIndex);
                    CellDimMember rowColDimMember = cellDimMembers.get(rowColDimIndex);
                    // A null change-type member skips the row even if the other dimension would
                    // fail.
                    if (ctMember == null) continue;
                    // Example with DATA_TYPE as the layout dimension and stored version "ACTUAL":
                    // a leaf change type with data type "Plan" locks the row, while one with
                    // "Actual" does not.
                    if (checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && rowColDimMember != null && getActualChangesFlag(isDataType, isVersion, rowColDimMember.getDimMemberNumber())) {
                        styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                    }
                }
            }
            // 变动类型和数据类型/版本都在列上
            else if (isChangeTypeInCol && isRowColDimInCol) {
                // Same rule applied to column headers when both dimensions sit in columns.
                for (int col = 0; col < coldimmems.size(); col++) {
                    List<CellDimMember> cellDimMembers = coldimmems.get(col);
                    if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                    CellDimMember ctMember = cellDimMembers.get(ctIndex);
                    CellDimMember rowColDimMember = cellDimMembers.get(rowColDimIndex);
                    if (ctMember == null) continue;
                    if (checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && rowColDimMember != null && getActualChangesFlag(isDataType, isVersion, rowColDimMember.getDimMemberNumber())) {
                        styleControlContext.lockRowCol("#000000", "#FFF8E1", col, multiAreaManager, false);
                    }
                }
            }
            /* ################################################################################################################## */
            /* ########################################## 以页区枚举成员为判断条件 ################################################### */
            // 变动类型或数据类型/版本在区域页区，或分别在行和列
            else {
                // Area page view members for change type and the other layout dimension; either
                // may be null.
                PageViewDimMember ctPageMem = multiAreaManager.getAreaPageViewDims().get(CHANGE_TYPE);
                PageViewDimMember rowColPageMem = multiAreaManager.getAreaPageViewDims().get(rowColDimNumber);
                if (ctPageMem != null && rowColPageMem != null) {
                    // Both are fixed by the area, so one test covers all of its rows.
                    if (checkMemberIsActualChangesLeaf(spreadManager, ctPageMem.getNumber()) && getActualChangesFlag(isDataType, isVersion, rowColPageMem.getNumber())) {
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                        }
                    }
                } else if (ctPageMem != null && checkMemberIsActualChangesLeaf(spreadManager, ctPageMem.getNumber())) {
                    // The area change type is a leaf, so only the other dimension is read per row
                    // or column; if it sits in neither, nothing is locked.
                    if (isRowColDimInRow) {
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                            CellDimMember rowColDimMember = cellDimMembers.get(rowColDimIndex);
                            // The stored field joins each header's value. Example: isVersion with
                            // stored data type "Actual" locks rows whose version is not "ACTUAL".
                            if (rowColDimMember != null && getActualChangesFlag(isDataType, isVersion, rowColDimMember.getDimMemberNumber())) {
                                styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                            }
                        }
                    } else if (isRowColDimInCol) {
                        for (int col = 0; col < coldimmems.size(); col++) {
                            List<CellDimMember> cellDimMembers = coldimmems.get(col);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                            CellDimMember rowColDimMember = cellDimMembers.get(rowColDimIndex);
                            if (rowColDimMember != null && getActualChangesFlag(isDataType, isVersion, rowColDimMember.getDimMemberNumber())) {
                                styleControlContext.lockRowCol("#000000", "#FFF8E1", col, multiAreaManager, false);
                            }
                        }
                    }
                } else if (rowColPageMem != null) {
                    // Only the other dimension is fixed by the area; change type is read per row
                    // or column and must be a leaf.
                    if (isChangeTypeInRow) {
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                            CellDimMember ctMember = cellDimMembers.get(ctIndex);
                            // The area value is the same for every row, so getActualChangesFlag
                            // gives the same answer each time and only the change-type test
                            // varies.
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && getActualChangesFlag(isDataType, isVersion, rowColPageMem.getNumber())) {
                                styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                            }
                        }
                    } else if (isChangeTypeInCol) {
                        for (int col = 0; col < coldimmems.size(); col++) {
                            List<CellDimMember> cellDimMembers = coldimmems.get(col);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                            CellDimMember ctMember = cellDimMembers.get(ctIndex);
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && getActualChangesFlag(isDataType, isVersion, rowColPageMem.getNumber())) {
                                styleControlContext.lockRowCol("#000000", "#FFF8E1", col, multiAreaManager, false);
                            }
                        }
                    }
                }
                /* ################################################################################################################## */
                /* ############################ 一个维度在行上，另一个维度在列上，以交叉单元格进行判断 ###################################### */
                else if (isChangeTypeInRow) {
                    // Split placement with change type in rows and the other dimension in columns;
                    // a row whose change type is not a leaf skips its whole column scan.
                    for (int row = 0; row < rowdimmems.size(); row++) {
                        List<CellDimMember> rowMembers = rowdimmems.get(row);
                        if (rowMembers == null || rowMembers.size() == 0) continue;
                        CellDimMember ctMember = rowMembers.get(ctIndex);
                        if (ctMember == null || !checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()))
                            continue; // 变动类型必须是实际变动类型叶子节点
                        for (int col = 0; col < coldimmems.size(); col++) {
                            List<CellDimMember> colMembers = coldimmems.get(col);
                            if (colMembers == null || colMembers.size() == 0) continue;
                            CellDimMember rowColDimMember = colMembers.get(rowColDimIndex);
                            // Each failing pair locks just the crossing, leaving the rest of the
                            // row and column editable.
                            if (rowColDimMember != null && getActualChangesFlag(isDataType, isVersion, rowColDimMember.getDimMemberNumber())) {
                                styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                            }
                        }
                    }
                } else if (isChangeTypeInCol) {
                    // Change type in columns and the other dimension in rows; rows with a null
                    // member are skipped before the columns are scanned.
                    for (int row = 0; row < rowdimmems.size(); row++) {
                        List<CellDimMember> rowMembers = rowdimmems.get(row);
                        if (rowMembers == null || rowMembers.size() == 0) continue;
                        CellDimMember rowColDimMember = rowMembers.get(rowColDimIndex);
                        if (rowColDimMember == null) continue;
                        for (int col = 0; col < coldimmems.size(); col++) {
                            List<CellDimMember> colMembers = coldimmems.get(col);
                            if (colMembers == null || colMembers.size() == 0) continue;
                            CellDimMember ctMember = colMembers.get(ctIndex);
                            // 变动类型必须是实际变动类型叶子节点
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && getActualChangesFlag(isDataType, isVersion, rowColDimMember.getDimMemberNumber())) {
                                // The leaf test runs once per crossing here, since change type
                                // changes with the column.
                                styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                            }
                        }
                    }
                }
                /* ################################################################################################################## */

            }
        }
    }

    /**
     * 结合页区已记录的数据类型或版本，判断数据类型或版本是否为非实际
     */
    private boolean getActualChangesFlag(boolean isDataType, boolean isVersion, String memberNumber) {
        boolean actualChangesFlag = false;
        if (isDataType) {
            actualChangesFlag = (!"Actual".equals(memberNumber) || !"ACTUAL".equals(versionNumber));
        } else if (isVersion) {
            actualChangesFlag = (!"Actual".equals(dataTypeNumber) || !"ACTUAL".equals(memberNumber));
        }
        return actualChangesFlag;
    }

    /**
     * 三个维度都不在页区时，分布在行区、列区或区域页区的场景
     *
     * @param styleControlContext
     */
    private void threeDimInRowColView(FixSpreadLockContext styleControlContext) {
        if (styleControlContext == null) {
            return;
        }
        IEbSpreadManager spreadManager = styleControlContext.getEbSpreadManager();
        for (MultiAreaManager multiAreaManager : styleControlContext.getEbSpreadManager().getMultiAreaManager()) {
            List<List<CellDimMember>> rowdimmems = multiAreaManager.getRowpartitionDimMems();
            List<List<CellDimMember>> coldimmems = multiAreaManager.getColpartitionDimMems();
            List<String> rowdimnums = multiAreaManager.getRowpartitionDims();
            List<String> coldimnums = multiAreaManager.getColpartitionDims();
            // Placement flags for the three dimensions in this area; a dimension held in the area
            // page view has both flags false.
            boolean isChangeTypeInRow = rowdimnums.contains(CHANGE_TYPE);
            boolean isChangeTypeInCol = coldimnums.contains(CHANGE_TYPE);
            boolean isDataTypeInRow = rowdimnums.contains(DATA_TYPE);
            boolean isDataTypeInCol = coldimnums.contains(DATA_TYPE);
            boolean isVersionInRow = rowdimnums.contains(VERSION);
            boolean isVersionInCol = coldimnums.contains(VERSION);
            // Each position is taken from rows when the dimension is there, from columns
            // otherwise, and is -1 when the dimension is in neither.
            int ctIndex = isChangeTypeInRow ? rowdimnums.indexOf(CHANGE_TYPE) : coldimnums.indexOf(CHANGE_TYPE);
            int dtIndex = isDataTypeInRow ? rowdimnums.indexOf(DATA_TYPE) : coldimnums.indexOf(DATA_TYPE);
            int versionIndex = isVersionInRow ? rowdimnums.indexOf(VERSION) : coldimnums.indexOf(VERSION);
            /** 三个维度都在行上 */
            if (isChangeTypeInRow && isDataTypeInRow && isVersionInRow) {
                for (int row = 0; row < rowdimmems.size(); row++) {
                    List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                    if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                    CellDimMember ctMember = cellDimMembers.get(ctIndex);
                    CellDimMember dtMember = cellDimMembers.get(dtIndex);
                    CellDimMember versionMember = cellDimMembers.get(versionIndex);
                    // All three members must be present; a null member leaves the row editable.
                    if (ctMember != null && dtMember != null && versionMember != null) {
                        // Example: a row with a leaf change type, "Actual" and "Plan" is locked;
                        // the same row with "ACTUAL" is not.
                        if (checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                            styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                        }
                    }
                }
            }
            /** 三个维度都在列上 */
            else if (isChangeTypeInCol && isDataTypeInCol && isVersionInCol) {
                for (int col = 0; col < coldimmems.size(); col++) {
                    List<CellDimMember> cellDimMembers = coldimmems.get(col);
                    if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                    CellDimMember ctMember = cellDimMembers.get(ctIndex);
                    CellDimMember dtMember = cellDimMembers.get(dtIndex);
                    CellDimMember versionMember = cellDimMembers.get(versionIndex);
                    if (ctMember != null && dtMember != null && versionMember != null) {
                        if (checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                            styleControlContext.lockRowCol("#000000", "#FFF8E1", col, multiAreaManager, false);
                        }
                    }
                }
            }
            /** 部分维度在区域页区，或分布在行和列 */
            else {
                PageViewDimMember ctPageMem = multiAreaManager.getAreaPageViewDims().get(CHANGE_TYPE);
                PageViewDimMember dtPageMem = multiAreaManager.getAreaPageViewDims().get(DATA_TYPE);
                PageViewDimMember versionPageMem = multiAreaManager.getAreaPageViewDims().get(VERSION);
                // All three are fixed by the area, so a single test locks every row of the area or
                // none.
                if (ctPageMem != null && dtPageMem != null && versionPageMem != null) {
                    if (checkMemberIsActualChangesLeaf(spreadManager, ctPageMem.getNumber()) && isNotActualDataTypeOrVersion(dtPageMem.getNumber(), versionPageMem.getNumber())) {
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                        }
                    }
                } else if (ctPageMem != null && dtPageMem != null) {
                    // Change type and data type are fixed by the area; nothing is locked unless
                    // the area change type is a leaf.
                    if (checkMemberIsActualChangesLeaf(spreadManager, ctPageMem.getNumber())) {
                        // 变动类型必须是实际变动类型叶子节点
                        if (!"Actual".equals(dtPageMem.getNumber())) {
                            // A non-Actual area data type locks every row whatever the version.
                            for (int row = 0; row < rowdimmems.size(); row++) {
                                styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                            }
                        } else {
                            // The area data type is Actual, so only version per row or column
                            // decides; if version is in neither, nothing is locked.
                            if (isVersionInRow) {
                                for (int row = 0; row < rowdimmems.size(); row++) {
                                    List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                                    if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                                    CellDimMember versionMember = cellDimMembers.get(versionIndex);
                                    if (versionMember != null && !"ACTUAL".equals(versionMember.getDimMemberNumber())) {
                                        styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                                    }
                                }
                            } else if (isVersionInCol) {
                                for (int col = 0; col < coldimmems.size(); col++) {
                                    List<CellDimMember> cellDimMembers = coldimmems.get(col);
                                    if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                                    CellDimMember versionMember = cellDimMembers.get(versionIndex);
                                    if (versionMember != null && !"ACTUAL".equals(versionMember.getDimMemberNumber())) {
                                        styleControlContext.lockRowCol("#000000", "#FFF8E1", col, multiAreaManager, false);
                                    }
                                }
                            }
                        }
                    }
                } else if (ctPageMem != null && versionPageMem != null) {
                    // Change type and version are fixed by the area; mirror of the previous block
                    // with data type read from the layout.
                    if (checkMemberIsActualChangesLeaf(spreadManager, ctPageMem.getNumber())) {
                        // 变动类型必须是实际变动类型叶子节点
                        if (!"ACTUAL".equals(versionPageMem.getNumber())) {
                            // A non-ACTUAL area version locks every row whatever the data type.
                            for (int row = 0; row < rowdimmems.size(); row++) {
                                styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                            }
                        } else {
                            if (isDataTypeInRow) {
                                for (int row = 0; row < rowdimmems.size(); row++) {
                                    List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                                    if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                                    CellDimMember dtMember = cellDimMembers.get(dtIndex);
                                    if (dtMember != null && !"Actual".equals(dtMember.getDimMemberNumber())) {
                                        styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                                    }
                                }
                            } else if (isDataTypeInCol) {
                                for (int col = 0; col < coldimmems.size(); col++) {
                                    List<CellDimMember> cellDimMembers = coldimmems.get(col);
                                    if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                                    CellDimMember dtMember = cellDimMembers.get(dtIndex);
                                    if (dtMember != null && !"Actual".equals(dtMember.getDimMemberNumber())) {
                                        styleControlContext.lockRowCol("#000000", "#FFF8E1", col, multiAreaManager, false);
                                    }
                                }
                            }
                        }
                    }
                } else if (ctPageMem != null) {
                    // Only change type is fixed by the area; data type and version come from the
                    // layout in one of four placements, and any other placement locks nothing.
                    if (checkMemberIsActualChangesLeaf(spreadManager, ctPageMem.getNumber())) {
                        // 变动类型必须是实际变动类型叶子节点
                        if (isDataTypeInRow && isVersionInRow) {
                            for (int row = 0; row < rowdimmems.size(); row++) {
                                List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                                if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                                CellDimMember dtMember = cellDimMembers.get(dtIndex);
                                CellDimMember versionMember = cellDimMembers.get(versionIndex);
                                // Both values come from the same row header, so the whole row is
                                // locked when the pair fails.
                                if (dtMember != null && versionMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                    styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                                }
                            }
                        } else if (isDataTypeInCol && isVersionInCol) {
                            for (int col = 0; col < coldimmems.size(); col++) {
                                List<CellDimMember> cellDimMembers = coldimmems.get(col);
                                if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                                CellDimMember dtMember = cellDimMembers.get(dtIndex);
                                CellDimMember versionMember = cellDimMembers.get(versionIndex);
                                if (dtMember != null && versionMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                    styleControlContext.lockRowCol("#000000", "#FFF8E1", col, multiAreaManager, false);
                                }
                            }
                        }
                        // 数据类型和版本都在不同的行和列 (DataType in row)
                        else if (isDataTypeInRow) {
                            // Data type in rows and version in columns: each failing pair locks
                            // only the single crossing.
                            for (int row = 0; row < rowdimmems.size(); row++) {
                                List<CellDimMember> rowMembers = rowdimmems.get(row);
                                if (rowMembers == null || rowMembers.size() == 0) continue;
                                CellDimMember dtMember = rowMembers.get(dtIndex);
                                if (dtMember != null) {
                                    for (int col = 0; col < coldimmems.size(); col++) {
                                        List<CellDimMember> colMembers = coldimmems.get(col);
                                        if (colMembers == null || colMembers.size() == 0) continue;
                                        CellDimMember versionMember = colMembers.get(versionIndex);
                                        if (versionMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                            styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                                        }
                                    }
                                }
                            }
                        }
                        // 数据类型和版本都在不同的行和列 (DataType in col)
                        else if (isDataTypeInCol) {
                            // Version in rows and data type in columns, the mirror of the previous
                            // case.
                            for (int row = 0; row < rowdimmems.size(); row++) {
                                List<CellDimMember> rowMembers = rowdimmems.get(row);
                                if (rowMembers == null || rowMembers.size() == 0) continue;
                                CellDimMember versionMember = rowMembers.get(versionIndex);
                                if (versionMember != null) {
                                    for (int col = 0; col < coldimmems.size(); col++) {
                                        List<CellDimMember> colMembers = coldimmems.get(col);
                                        if (colMembers == null || colMembers.size() == 0) continue;
                                        CellDimMember dtMember = colMembers.get(dtIndex);
                                        if (dtMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                            styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (dtPageMem != null && versionPageMem != null) {
                    // Data type and version are both fixed by the area, so their test gives the
                    // same answer for every target; only whether each row's or column's change
                    // type is a leaf varies.
                    if (isChangeTypeInRow) {
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                            CellDimMember ctMember = cellDimMembers.get(ctIndex);
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && isNotActualDataTypeOrVersion(dtPageMem.getNumber(), versionPageMem.getNumber())) {
                                styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                            }
                        }
                    } else if (isChangeTypeInCol) {
                        for (int col = 0; col < coldimmems.size(); col++) {
                            List<CellDimMember> cellDimMembers = coldimmems.get(col);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                            CellDimMember ctMember = cellDimMembers.get(ctIndex);
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && isNotActualDataTypeOrVersion(dtPageMem.getNumber(), versionPageMem.getNumber())) {
                                styleControlContext.lockRowCol("#000000", "#FFF8E1", col, multiAreaManager, false);
                            }
                        }
                    }
                } else if (dtPageMem != null) {
                    // Only data type is fixed by the area; change type and version come from the
                    // layout.
                    if (isChangeTypeInRow && isVersionInRow) {
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                            CellDimMember ctMember = cellDimMembers.get(ctIndex);
                            CellDimMember versionMember = cellDimMembers.get(versionIndex);
                            // Example: area data type "Actual" with a leaf row whose version is
                            // "Plan" locks the row; version "ACTUAL" leaves it editable.
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && versionMember != null && isNotActualDataTypeOrVersion(dtPageMem.getNumber(), versionMember.getDimMemberNumber())) {
                                styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                            }
                        }
                    } else if (isChangeTypeInCol && isVersionInCol) {
                        for (int col = 0; col < coldimmems.size(); col++) {
                            List<CellDimMember> cellDimMembers = coldimmems.get(col);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                            CellDimMember ctMember = cellDimMembers.get(ctIndex);
                            CellDimMember versionMember = cellDimMembers.get(versionIndex);
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && versionMember != null && isNotActualDataTypeOrVersion(dtPageMem.getNumber(), versionMember.getDimMemberNumber())) {
                                styleControlContext.lockRowCol("#000000", "#FFF8E1", col, multiAreaManager, false);
                            }
                        }
                    }
                    // 变动类型和版本都在不同的行和列 (ActChanges in row)
                    else if (isChangeTypeInRow) {
                        // Change type in rows and version in columns; a row whose change type is
                        // not a leaf skips its column scan.
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) continue;
                            CellDimMember ctMember = rowMembers.get(ctIndex);
                            // 变动类型必须是实际变动类型叶子节点
                            if (ctMember == null || !checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()))
                                continue;
                            for (int col = 0; col < coldimmems.size(); col++) {
                                List<CellDimMember> colMembers = coldimmems.get(col);
                                if (colMembers == null || colMembers.size() == 0) continue;
                                CellDimMember versionMember = colMembers.get(versionIndex);
                                if (versionMember != null && isNotActualDataTypeOrVersion(dtPageMem.getNumber(), versionMember.getDimMemberNumber())) {
                                    styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                                }
                            }
                        }
                    }
                    // 变动类型和版本都在不同的行和列 (ActChanges in col)
                    else if (isChangeTypeInCol) {
                        // Change type in columns and version in rows; the leaf test repeats for
                        // each crossing.
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) continue;
                            CellDimMember versionMember = rowMembers.get(versionIndex);
                            if (versionMember == null) continue;
                            for (int col = 0; col < coldimmems.size(); col++) {
                                List<CellDimMember> colMembers = coldimmems.get(col);
                                if (colMembers == null || colMembers.size() == 0) continue;
                                CellDimMember ctMember = colMembers.get(ctIndex);
                                // 变动类型必须是实际变动类型叶子节点
                                if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && isNotActualDataTypeOrVersion(dtPageMem.getNumber(), versionMember.getDimMemberNumber())) {
                                    styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                                }
                            }
                        }
                    }
                } else if (versionPageMem != null) {
                    // Only version is fixed by the area; change type and data type come from the
                    // layout.
                    if (isChangeTypeInRow && isDataTypeInRow) {
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> cellDimMembers = rowdimmems.get(row);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                            CellDimMember ctMember = cellDimMembers.get(ctIndex);
                            CellDimMember dtMember = cellDimMembers.get(dtIndex);
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && dtMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionPageMem.getNumber())) {
                                styleControlContext.lockRowCol("#000000", "#FFF8E1", row, multiAreaManager, true);
                            }
                        }
                    } else if (isChangeTypeInCol && isDataTypeInCol) {
                        for (int col = 0; col < coldimmems.size(); col++) {
                            List<CellDimMember> cellDimMembers = coldimmems.get(col);
                            if (cellDimMembers == null || cellDimMembers.size() == 0) continue;
                            CellDimMember ctMember = cellDimMembers.get(ctIndex);
                            CellDimMember dtMember = cellDimMembers.get(dtIndex);
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && dtMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionPageMem.getNumber())) {
                                styleControlContext.lockRowCol("#000000", "#FFF8E1", col, multiAreaManager, false);
                            }
                        }
                    }
                    // 变动类型和数据类型都在不同的行和列 (ActChanges in row)
                    else if (isChangeTypeInRow) {
                        // Change type in rows and data type in columns; a row whose change type is
                        // not a leaf skips its column scan.
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) continue;
                            CellDimMember ctMember = rowMembers.get(ctIndex);
                            // 变动类型必须是实际变动类型叶子节点
                            if (ctMember == null || !checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()))
                                continue;
                            for (int col = 0; col < coldimmems.size(); col++) {
                                List<CellDimMember> colMembers = coldimmems.get(col);
                                if (colMembers == null || colMembers.size() == 0) continue;
                                CellDimMember dtMember = colMembers.get(dtIndex);
                                if (dtMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionPageMem.getNumber())) {
                                    styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                                }
                            }
                        }
                    }
                    // 变动类型和数据类型都在不同的行和列 (ActChanges in col)
                    else if (isChangeTypeInCol) {
                        // Change type in columns and data type in rows; rows with a null data type
                        // are skipped.
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) continue;
                            CellDimMember dtMember = rowMembers.get(dtIndex);
                            if (dtMember == null) continue;
                            for (int col = 0; col < coldimmems.size(); col++) {
                                List<CellDimMember> colMembers = coldimmems.get(col);
                                if (colMembers == null || colMembers.size() == 0) continue;
                                CellDimMember ctMember = colMembers.get(ctIndex);
                                // 变动类型必须是实际变动类型叶子节点
                                if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionPageMem.getNumber())) {
                                    styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                                }
                            }
                        }
                    }
                } else {
                    // 变动类型在行+数据类型在行+版本在列
                    if (isChangeTypeInRow && isDataTypeInRow && isVersionInCol) {
                        // No dimension is in the area page view. The six mixed placements of the
                        // three dimensions over rows and columns follow; the all-rows and
                        // all-columns cases were handled at the top, and any other placement locks
                        // nothing.
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) continue;
                            CellDimMember ctMember = rowMembers.get(ctIndex);
                            CellDimMember dtMember = rowMembers.get(dtIndex);
                            // Change type and data type both come from the row, and the columns
                            // are scanned only when the change type is a leaf and a data type is
                            // present.
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && dtMember != null) {
                                for (int col = 0; col < coldimmems.size(); col++) {
                                    List<CellDimMember> colMembers = coldimmems.get(col);
                                    if (colMembers == null || colMembers.size() == 0) continue;
                                    CellDimMember versionMember = colMembers.get(versionIndex);
                                    if (versionMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                        styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                                    }
                                }
                            }
                        }
                    }
                    // 变动类型在行+数据类型在列+版本在行
                    else if (isChangeTypeInRow && isDataTypeInCol && isVersionInRow) {
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) continue;
                            CellDimMember ctMember = rowMembers.get(ctIndex);
                            CellDimMember versionMember = rowMembers.get(versionIndex);
                            // Change type and version come from the row, and data type is read
                            // from each column.
                            if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()) && versionMember != null) {
                                for (int col = 0; col < coldimmems.size(); col++) {
                                    List<CellDimMember> colMembers = coldimmems.get(col);
                                    if (colMembers == null || colMembers.size() == 0) continue;
                                    CellDimMember dtMember = colMembers.get(dtIndex);
                                    if (dtMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                        styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                                    }
                                }
                            }
                        }
                    }
                    // 变动类型在行+数据类型在列+版本在列
                    else if (isChangeTypeInRow && isDataTypeInCol && isVersionInCol) {
                        // Only change type comes from the row; data type and version both come
                        // from each column header.
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) continue;
                            CellDimMember ctMember = rowMembers.get(ctIndex);
                            // 变动类型必须是实际变动类型叶子节点
                            if (ctMember == null || !checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber()))
                                continue;
                            for (int col = 0; col < coldimmems.size(); col++) {
                                List<CellDimMember> colMembers = coldimmems.get(col);
                                if (colMembers == null || colMembers.size() == 0) continue;
                                CellDimMember dtMember = colMembers.get(dtIndex);
                                CellDimMember versionMember = colMembers.get(versionIndex);
                                if (dtMember != null && versionMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                    styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                                }
                            }
                        }
                    }
                    // 变动类型在列+数据类型在行+版本在行
                    else if (isChangeTypeInCol && isDataTypeInRow && isVersionInRow) {
                        // Data type and version come from the row; change type and its leaf test
                        // are checked per column.
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) continue;
                            CellDimMember dtMember = rowMembers.get(dtIndex);
                            CellDimMember versionMember = rowMembers.get(versionIndex);
                            if (dtMember != null && versionMember != null) {
                                for (int col = 0; col < coldimmems.size(); col++) {
                                    List<CellDimMember> colMembers = coldimmems.get(col);
                                    if (colMembers == null || colMembers.size() == 0) continue;
                                    CellDimMember ctMember = colMembers.get(ctIndex);
                                    if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                                            && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                        styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                                    }
                                }
                            }
                        }
                    }
                    // 变动类型在列+数据类型在行+版本在列
                    else if (isChangeTypeInCol && isDataTypeInRow && isVersionInCol) {
                        // Data type comes from the row; change type and version both come from
                        // each column header.
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) continue;
                            CellDimMember dtMember = rowMembers.get(dtIndex);
                            if (dtMember != null) {
                                for (int col = 0; col < coldimmems.size(); col++) {
                                    List<CellDimMember> colMembers = coldimmems.get(col);
                                    if (colMembers == null || colMembers.size() == 0) continue;
                                    CellDimMember ctMember = colMembers.get(ctIndex);
                                    CellDimMember versionMember = colMembers.get(versionIndex);
                                    if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                                            && versionMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                        styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                                    }
                                }
                            }
                        }
                    }
                    // 变动类型在列+数据类型在列+版本在行
                    else if (isChangeTypeInCol && isDataTypeInCol && isVersionInRow) {
                        // Version comes from the row; change type and data type both come from
                        // each column header.
                        for (int row = 0; row < rowdimmems.size(); row++) {
                            List<CellDimMember> rowMembers = rowdimmems.get(row);
                            if (rowMembers == null || rowMembers.size() == 0) continue;
                            CellDimMember versionMember = rowMembers.get(versionIndex);
                            if (versionMember != null) {
                                for (int col = 0; col < coldimmems.size(); col++) {
                                    List<CellDimMember> colMembers = coldimmems.get(col);
                                    if (colMembers == null || colMembers.size() == 0) continue;
                                    CellDimMember ctMember = colMembers.get(ctIndex);
                                    CellDimMember dtMember = colMembers.get(dtIndex);
                                    if (ctMember != null && checkMemberIsActualChangesLeaf(spreadManager, ctMember.getDimMemberNumber())
                                            && dtMember != null && isNotActualDataTypeOrVersion(dtMember.getDimMemberNumber(), versionMember.getDimMemberNumber())) {
                                        styleControlContext.lockRowCol("#000000", "#FFF8E1", row, col, multiAreaManager);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 是否是非Actual数据类型或者版本
     *
     * @param dtMemNumber      数据类型成员number
     * @param versionMemNumber 版本成员number
     */
    private boolean isNotActualDataTypeOrVersion(String dtMemNumber, String versionMemNumber) {
        return !"Actual".equals(dtMemNumber) || !"ACTUAL".equals(versionMemNumber);
    }


}
