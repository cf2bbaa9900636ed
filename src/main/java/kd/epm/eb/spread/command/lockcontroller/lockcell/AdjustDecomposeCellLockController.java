/*
 * Marks spreadsheet cells read-only when their dimension members fall under an in-use
 * adjust-decompose record, or when they use an audit-trail member whose use code equals
 * ADJUST_USE. control handles the plain sheet layout and controlfix handles multi-area fixed
 * layouts, and both do nothing unless the model has at least one audit-trail member with the
 * decompose use. Each run reads the page-view members and queries records by model, version,
 * currency and data type. It then drops records that do not fit the page-view members and tests
 * each data cell's row and column leaf members against the rest, falling back to the audit-trail
 * check; if any page-view member is non-leaf, nothing is locked. Locked coordinates become styled
 * StyleCells plus context lock cells, or single-cell AreasStyle entries, and the dimenIsAdjust
 * cache is cleared after each run that filled it.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.StateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class AdjustDecomposeCellLockController implements ISpreadLockControl {

    // 调整穿透使用方式的编码
    private static final String ADJUST_USE = "40";
    // 调整穿透记录的表单标识
    private static final String BASE_ID = "eb_decomposeadjust";

    // 审计维度成员是否调整穿透页签的缓存
    private Map<String, Boolean> dimenIsAdjust = new HashMap<>(16);

    @Override
    public void control(SpreadLockContext styleControlContext) {
        // hasAdjust queries before any cell work, so models without a decompose-use audit-trail
        // member skip all locking. The cache is cleared only inside this branch because only this
        // branch fills it.
        if (hasAdjust(styleControlContext.getEbSpreadManager())) {
            dinCheckDimsLockAdjust(styleControlContext);
            dimenIsAdjust.clear();
        }
    }

    @Override
    public void controlfix(FixSpreadLockContext fixSpreadLockContext) {
        if (hasAdjust(fixSpreadLockContext.getEbSpreadManager())) {
            fixCheckDimsLockAdjust(fixSpreadLockContext);
            dimenIsAdjust.clear();// 必须清除
        }
    }

    /**
     * 当前模型是否存在分解使用方式的审计维度成员
     */
    private boolean hasAdjust(IEbSpreadManager spreadManager) {
        if (spreadManager != null) {
            // Loads from cache the audit-trail members of this spread's model whose use equals the
            // decompose code, keyed by number; a null or empty result means false.
            Map<Object, DynamicObject> objectDynamicObjectMap =
                    BusinessDataServiceHelper.loadFromCache(SysDimensionEnum.AuditTrail.getMemberTreemodel(), "number",
                            new QFilter[] {new QFilter("model", "=", spreadManager.getModelobj().getId()),
                                    new QFilter("use", "=", AuditTrailUseEnum.DECOMPOSE.getCode())});
            return objectDynamicObjectMap != null && objectDynamicObjectMap.size() > 0;
        }
        return false;
    }

    /**
     * 计算默认维度成员里含有调整维度记录的单元格锁住
     */
    private void dinCheckDimsLockAdjust(SpreadLockContext styleControlContext) {
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        if (ebSpreadManager == null) {
            return;
        }
        IEBook ebook = ebSpreadManager.getEbook();
        if (ebook == null) {
            return;
        }
        Map<String, String> allDimMap = new HashMap<>(16);// 页面默认的维度和成员
        // 加载cache中的维度和成员,是否有非叶子
        Boolean isNotLeaf = loadPageViewDimsForLeaf(ebSpreadManager, allDimMap);
        if (isNotLeaf) {
            return;
        }
        IModelCacheHelper modelCacheHelper = ebSpreadManager.getModelCacheHelper();
        // 根据模型和默认维度查询调整穿透记录的维度和成员的json
        List<Map<String, String>> recordMembers = loadRecordMembers(allDimMap, modelCacheHelper);
        // 默认维度成员是否含有调整穿透记录,并移除不匹配的记录
        boolean hasRecord = checkDimsHasRecordAndRemove(allDimMap, recordMembers, modelCacheHelper);
        // rowCheckRecord records whether any record fits the page view at all. When it is false,
        // hasRecord stays false for every cell and only the audit-trail check in
        // checkRowAndColIndexDims can lock.
        boolean rowCheckRecord = hasRecord;
        Iterator<ISheet> iterator = ebook.iterator();
        while (iterator.hasNext()) {
            // A fresh list per sheet, so each sheet's coordinates are applied only to that sheet
            // and handed to the context separately.
            Vector<Integer[]> lockIndex = new Vector<>(16);// 调整穿透锁住单元格的下标
            ISheet sheet = iterator.next();
            // Negative dimension starts are clamped to 0; the ends come from the real row and
            // column counts and are exclusive.
            int rowStart = sheet.getDimRowStart() < 0 ? 0 : sheet.getDimRowStart();
            int rowEnd = sheet.getRealMaxRows();
            int colStart = sheet.getDimColStart() < 0 ? 0 : sheet.getDimColStart();
            int colEnd = sheet.getRealMaxCols();
            for (int i = rowStart; i < rowEnd; i++) {
                Map<String, CellDimMember> rowDims = ebSpreadManager.getRowpartitionDimMemsByRow(i);
                if (rowDims == null || rowDims.size() == 0) {
                    continue;
                }
                // Row pre-check: hasRecord is recomputed from the row members alone and
                // colCheckRecord copies it, so a row that matches no record skips the per-column
                // record test.
                if (rowCheckRecord) {
                    hasRecord = isHasRecordByRowOrCol(recordMembers, rowDims, modelCacheHelper);
                }
                boolean colCheckRecord = hasRecord;
                for (int j = colStart; j < colEnd; j++) {
                    Map<String, CellDimMember> colDims = ebSpreadManager.getColpartitionDimMemsByCol(j);
                    if (colDims == null || colDims.size() == 0) {
                        continue;
                    }
                    Map<String, String> dimensions = Maps.newHashMapWithExpectedSize(16);// 单元格对应的所有叶子节点的维度和成员
                    // Row members go in before column members; a non-leaf in either leaves the
                    // cell neither locked nor checked.
                    isNotLeaf = loadLeafDims(dimensions, rowDims, colDims);
                    if (isNotLeaf) {
                        continue;
                    }
                    if (colCheckRecord) {
                        // Full test on the cell's row and column leaf members. Page-view members
                        // are left out because recordMembers was already pruned against them.
                        hasRecord = checkDimsHasRecordNoRemove(dimensions, recordMembers, modelCacheHelper);
                    }
                    if (hasRecord) {
                        lockIndex.add(new Integer[] {i, j});
                        continue;
                    }

                    // Page-view members are merged in so the audit-trail member can come from the
                    // page view when neither row nor column carries it. A page-view entry replaces
                    // a row or column entry with the same key.
                    dimensions.putAll(allDimMap);
                    checkRowAndColIndexDims(modelCacheHelper, lockIndex, i, j, dimensions);
                }
            }

            lockSheetCell(sheet, lockIndex);// 锁住前端的cell
            styleControlContext.setLockCells(lockIndex);// 锁住后端的cell
        }

    }

    /**
     * Builds a dimension-to-member map from the row members alone, skipping empty keys and null
     * members without a leaf check, then asks whether any record matches all of them.
     */
    private boolean isHasRecordByRowOrCol(List<Map<String, String>> recordNumbers,
        Map<String, CellDimMember> rowDims, IModelCacheHelper modelCacheHelper) {
        Iterator<Map.Entry<String, CellDimMember>> entryIterator = rowDims.entrySet().iterator();
        Map<String, String> tmpMap = new HashMap<>(16);
        while (entryIterator.hasNext()) {
            Map.Entry<String, CellDimMember> entry = entryIterator.next();
            String dimenKey = entry.getKey();
            CellDimMember cellDimMember = entry.getValue();
            if (StringUtils.isEmpty(dimenKey) || cellDimMember == null) {
                continue;
            }
            tmpMap.put(dimenKey, cellDimMember.getDimMemberNumber());
        }
        // 行维度成员是否含有调整穿透记录
        return checkDimsHasRecordNoRemove(tmpMap, recordNumbers, modelCacheHelper);
    }

    /**
     * 判断调整维度的json数据是否是range的子集,包含不删除
     */
    private boolean checkDimsHasRecordNoRemove(Map<String, String> allDimMap, List<Map<String, String>> recordNumbers,
                                               IModelCacheHelper modelCacheHelper) {

        // A record matches when, for every entry of allDimMap, the member's long number either
        // ends with "!" plus the record's member for that dimension or contains it between "!"
        // marks. For example, long number "E!A!A01" matches record member "A" through "!A!" and
        // "A01" through the suffix, but not "A0". An empty key, unknown member or missing record
        // entry stops that record with a short count, so it fails. With an empty allDimMap the
        // count 0 equals the size, and the first record matches.
        if (recordNumbers == null || recordNumbers.size() == 0) {
            return false;
        }

        for (int i = 0; i < recordNumbers.size(); i++) {
            int count = 0;// 匹配的维度数量,与传入维度总数比较
            // 默认维度成员
            Iterator<Map.Entry<String, String>> iterator = allDimMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();


                String dimenKey = entry.getKey();// number
                String memberNumber = entry.getValue();


                if (StringUtils.isEmpty(dimenKey) || StringUtils.isEmpty(memberNumber)) {
                    break;
                }

                Member member = modelCacheHelper.getMember(dimenKey, memberNumber);
                if (member == null) {
                    break;
                }
                String longMemberNumber = member.getLongNumber();
                Map<String, String> dimenData = recordNumbers.get(i);

                String recordMember = dimenData.get(dimenKey);// number
                if (StringUtils.isEmpty(longMemberNumber) || StringUtils.isEmpty(recordMember)) {
                    break;
                }

                String suffix = String.join("", "!", recordMember);
                // String.join with recordMember as the delimiter yields "!" + recordMember + "!",
                // the form of a middle segment of the long number.
                String split = String.join(recordMember, "!", "!");
                if (longMemberNumber.endsWith(suffix) || longMemberNumber.contains(split)) {
                    count++;
                }
            }

            if (count == allDimMap.size()) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断调整维度的json数据是否是range的子集,不包含则删除
     */
    private boolean checkDimsHasRecordAndRemove(Map<String, String> allDimMap, List<Map<String, String>> recordNumbers,
                                                IModelCacheHelper modelCacheHelper) {

        boolean hasRecord = false;
        if (recordNumbers == null || recordNumbers.size() == 0) {
            return hasRecord;
        }

        // Same long-number test as checkDimsHasRecordNoRemove, but keeps only records that match
        // every page-view member. The break pushes each failing index once, in ascending order.
        Stack<Integer> removeIndex = new Stack<>();// 记录需要删除的下标
        for (int i = 0; i < recordNumbers.size(); i++) {
            Map<String, String> dimenData = recordNumbers.get(i);
            // 默认维度成员
            Iterator<Map.Entry<String, String>> iterator = allDimMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String dimenKey = entry.getKey();// number
                String memberNumber = entry.getValue();

                if (StringUtils.isEmpty(dimenKey) || StringUtils.isEmpty(memberNumber)) {
                    removeIndex.add(i);
                    break;
                }
                Member member = modelCacheHelper.getMember(dimenKey, memberNumber);
                if (member == null) {
                    removeIndex.add(i);
                    break;
                }
                String longMemberNumber = member.getLongNumber();
                String recordMember = dimenData.get(dimenKey);// number
                if (StringUtils.isEmpty(longMemberNumber) || StringUtils.isEmpty(recordMember)) {
                    removeIndex.add(i);
                    break;
                }

                String suffix = String.join("", "!", recordMember);
                String split = String.join(recordMember, "!", "!");
                if (!longMemberNumber.endsWith(suffix) && !longMemberNumber.contains(split)) {
                    removeIndex.add(i);
                    break;
                }
            }
        }

        // Popping gives descending indices, so each removal leaves the lower indices still
        // pointing at the same records. intValue() selects List.remove(int) rather than
        // remove(Object).
        while (!removeIndex.empty()) {
            recordNumbers.remove(removeIndex.pop().intValue());
        }

        // The caller's list is shrunk in place and reused for the per-row and per-cell tests; with
        // an empty allDimMap nothing is removed.
        hasRecord = recordNumbers.size() > 0;
        return hasRecord;
    }


    /**
     * 根据模型和默认维度成员从调整穿透记录中查询含有默认维度成员的数据
     */
    private List<Map<String, String>> loadRecordMembers(Map<String, String> allDimMap,
                                                        IModelCacheHelper modelCacheHelper) {

        DynamicObjectCollection dynamicObjects = loadAdjustRecordByModelAndDimens(allDimMap, modelCacheHelper);
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return new ArrayList<>(0);
        }

        // Records whose dimensionjson is empty, or which AdjustUtil.parseMap turns into null or an
        // empty map, are skipped, so every kept map has at least one entry.
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            String dimensionjson = dynamicObject.getString("dimensionjson");
            if (StringUtils.isEmpty(dimensionjson)) {
                continue;
            }

            Map<String, String> dimenMap = AdjustUtil.parseMap(dimensionjson);
            if (dimenMap == null || dimenMap.size() == 0) {
                continue;
            }

            list.add(dimenMap);
        }
        return list;
    }

    /**
     * 根据模型和默认维度成员从调整穿透记录中查询含有默认维度成员的数据
     */
    private DynamicObjectCollection loadAdjustRecordByModelAndDimens(Map<String, String> allDimMap,
                                                                     IModelCacheHelper modelCacheHelper) {
        //模型/版本/币种/数据类型
        Long moldelId = modelCacheHelper.getModelobj().getId();
        // The model filter and the USING state always apply. Version, currency and data type are
        // ANDed in only when the page view supplies a member the model cache resolves; otherwise
        // that dimension stays unconstrained.
        QFilter qFilter = new QFilter("model", "=", moldelId);
        loadRecordByDimens(allDimMap, modelCacheHelper, qFilter, SysDimensionEnum.Version.getNumber());
        loadRecordByDimens(allDimMap, modelCacheHelper, qFilter, SysDimensionEnum.Currency.getNumber());
        loadRecordByDimens(allDimMap, modelCacheHelper, qFilter, SysDimensionEnum.DataType.getNumber());
        qFilter.and(AdjustUtil.getStateFilter(StateEnum.USING));
        return QueryServiceHelper.query(BASE_ID, "hashcode,dimensionjson,md5", qFilter.toArray());
    }

    private void loadRecordByDimens(Map<String, String> allDimMap, IModelCacheHelper modelCacheHelper, QFilter qFilter, String dimenNumber) {
        if (allDimMap == null || allDimMap.size() == 0) {
            return;
        }
        String memberNumber = allDimMap.get(dimenNumber);
        if (StringUtils.isEmpty(memberNumber)) {
            return;
        }
        Member member = modelCacheHelper.getMember(dimenNumber, memberNumber);
        if (member == null) {
            return;
        }
        Long memberId = member.getId();
        // The field name is the dimension number lower-cased with Locale.ENGLISH, so it does not
        // depend on the default locale; the compared value is the member id, not its number.
        qFilter.and(new QFilter(dimenNumber.toLowerCase(Locale.ENGLISH), "=", memberId));
    }

    /**
     * 维度成员是调整穿透的,单元格锁住
     */
    private void checkRowAndColIndexDims(IModelCacheHelper modelCacheHelper, Vector<Integer[]> lockIndex,
                                         int i, int j, Map<String, String> dimensionData) {
        if (dimensionData == null || dimensionData.size() == 0) {
            return;
        }

        String auditTrailMember = dimensionData.get(SysDimensionEnum.AuditTrail.getNumber());// 审计维度使用的页签
        if (StringUtils.isEmpty(auditTrailMember)) {
            return;
        }

        String isAdjustCacheKey = String.join("___", SysDimensionEnum.AuditTrail.getNumber(), auditTrailMember);
        Boolean isAdjust = dimenIsAdjust.get(isAdjustCacheKey);
        // On a cache miss, the use code comes from the cached member first and, when empty, from
        // the stored audit-trail member record. A member the cache cannot resolve returns without
        // locking.
        if (isAdjust == null) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), auditTrailMember);
            if (member == null) {
                return;
            }
            String useDynaString = member.getAuditTrailUse();
            if (StringUtils.isEmpty(useDynaString)) {
                DynamicObject auditUseDyna = BusinessDataServiceHelper.loadSingle(member.getId(), SysDimensionEnum.AuditTrail.getMemberTreemodel(),
                        "use");
                if (auditUseDyna == null) {
                    dimenIsAdjust.put(isAdjustCacheKey, false);
                    return;
                }
                useDynaString = auditUseDyna.getString("use");
            }
            // Locks only when the use code equals ADJUST_USE exactly; any other code, null
            // included, is cached as false.
            isAdjust = ADJUST_USE.equals(useDynaString);
            dimenIsAdjust.put(isAdjustCacheKey, isAdjust);
        }
        if (isAdjust) {
            lockIndex.add(new Integer[] {i, j});
        }
    }

    /**
     * 计算默认维度成员里含有调整维度的range锁住
     */
    private void fixCheckDimsLockAdjust(FixSpreadLockContext fixSpreadLockContext) {
        IEbSpreadManager ebSpreadManager = fixSpreadLockContext.getEbSpreadManager();
        if (ebSpreadManager == null) {
            return;
        }
        List<MultiAreaManager> multiAreaManager = ebSpreadManager.getMultiAreaManager();
        if (multiAreaManager == null || multiAreaManager.size() == 0) {
            return;
        }

        IModelCacheHelper modelCacheHelper = ebSpreadManager.getModelCacheHelper();

        // Each area manager is handled on its own, with its own lockIndex and its own AreasStyle.
        for (MultiAreaManager areaManager : multiAreaManager) {
            if (areaManager == null) {
                continue;
            }

            Vector<Integer[]> lockIndex = new Vector<>(16);// 调整穿透锁住单元格的下标

            // 区域范围
            RangeModel areaRange = areaManager.getAreaRange();
            if (areaRange == null) {
                continue;
            }

            Map<String, String> allDimMap = new HashMap<>(16);
            // 加载cache中的维度和成员,是否有非叶子
            Boolean isNotLeaf = loadPageViewDimsForLeaf(ebSpreadManager, allDimMap);
            if (isNotLeaf) {
                return;
            }

            // 根据模型和默认维度查询调整穿透记录的维度和成员的json
            List<Map<String, String>> recordMembers = loadRecordMembers(allDimMap, modelCacheHelper);

            // 默认维度成员是否含有调整穿透记录,并移除不匹配的记录
            boolean hasRecord = checkDimsHasRecordAndRemove(allDimMap, recordMembers, modelCacheHelper);
            boolean rowCheckRecord = hasRecord;


            MultiAreaManager.ValueArea areaStart = areaManager.getValueAreaStart();
            if (areaStart == null) {
                continue;
            }
            // Bounds start at the value area's first column and row and run inclusively to the
            // area range's XEnd and YEnd, unlike the exclusive ends of the sheet path.
            int colStart = areaStart.getCol_start();
            int colEnd = areaRange.getXEnd();
            int rowStart = areaStart.getRow_start();
            int rowEnd = areaRange.getYEnd();

            List<String> rowpartitionDims = areaManager.getRowpartitionDims();
            List<String> colpartitionDims = areaManager.getColpartitionDims();
            // rowAndColSize is the number of leaf entries a cell should have. Cells outside any
            // area return an empty map and cells with a non-leaf member return a partial one, so
            // both are skipped when the size differs.
            int rowAndColSize = 0;
            if (rowpartitionDims != null) {
                rowAndColSize += rowpartitionDims.size();
            }
            if (colpartitionDims != null) {
                rowAndColSize += colpartitionDims.size();
            }
            for (int i = rowStart; i <= rowEnd; i++) {
                for (int j = colStart; j <= colEnd; j++) {
                    Map<String, String> dimensionData = getDimenAndMemberMapByCell(ebSpreadManager, i, j);
                    if (dimensionData.size() != rowAndColSize) {
                        continue;
                    }

                    // There is no per-row pre-check here: each cell is tested directly when
                    // records fit the page view; otherwise hasRecord stays false and only the
                    // audit-trail check applies.
                    if (rowCheckRecord) {
                        hasRecord = checkDimsHasRecordNoRemove(dimensionData, recordMembers, modelCacheHelper);
                    }
                    if (hasRecord) {
                        lockIndex.add(new Integer[] {i, j});
                        continue;
                    }

                    // As in the sheet path, page-view members supply the audit-trail member for
                    // the fallback check.
                    dimensionData.putAll(allDimMap);
                    checkRowAndColIndexDims(modelCacheHelper, lockIndex, i, j, dimensionData);
                }
            }

            lockSheetCellFix(fixSpreadLockContext, lockIndex, areaManager.isUserStyle());// 锁住前端区域的range
        }
    }

    /**
     * 多区域锁住前端的单元格范围
     */
    private void lockSheetCellFix(FixSpreadLockContext fixSpreadLockContext, Vector<Integer[]> lockIndex, boolean userStyle) {
        if (lockIndex == null || lockIndex.size() == 0) {
            return;
        }
        // 设置锁定样式
        AreasStyle areasStyle = new AreasStyle();
        CellStyleInfo styleInfo = new CellStyleInfo();


        // With a user style, the cells keep their own colours and get only the lock flag;
        // otherwise they get the same light background and black text as lockSheetCell.
        if(!userStyle){
            styleInfo.setBkc("#FFF8E1");
            styleInfo.setFrc("#000000");
        }

        styleInfo.setL(true);
        int rowIndex = 0;
        int colIndex = 1;
        List<CellArea> range = new ArrayList<>(lockIndex.size() * 2);
        // Each coordinate becomes its own single-cell area built from the row, the column and 1,
        // 1; null entries or entries not two long are dropped.
        for (Integer[] indexes : lockIndex) {
            if (indexes == null || indexes.length != 2) {
                continue;
            }
            CellArea cellArea = new CellArea(indexes[rowIndex], indexes[colIndex], 1, 1);
            range.add(cellArea);
        }
        areasStyle.setStyle(styleInfo);
        areasStyle.setRange(range);
        // Adds one AreasStyle per call, so each area manager adds at most one entry, and none when
        // it locked nothing.
        fixSpreadLockContext.getAreasStyles().add(areasStyle);
    }

    /**
     * 锁住前端的cell
     */
    private void lockSheetCell(ISheet sheet, List<Integer[]> lockIndex) {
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
            // Only StyleCell instances can carry the lock and colours; any other cell at a locked
            // coordinate is left as it is.
            if (!(eCell instanceof StyleCell)) {
                continue;
            }
            StyleCell styleCell = (StyleCell) eCell;
            styleCell.setLocked(true);
            styleCell.setForeColor("#000000");
            styleCell.setBackColor("#FFF8E1");
        }
    }

    /**
     * 加载单元格对应的维度和成员
     */
    public Map<String, String> getDimenAndMemberMapByCell(IEbSpreadManager ebSpreadManager, int row, int col) {
        Map<String, String> allDimMap = new LinkedHashMap<>(16);
        // Absolute sheet coordinates are mapped to the owning area and to row and column offsets
        // inside it, and the partition members are looked up by those offsets.
        AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(row, col);
        if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            return allDimMap;
        }

        int rowIndex = areaInfo.getRelativerow();
        int colIndex = areaInfo.getRelativecol();
        MultiAreaManager areaManager = areaInfo.getMultiAreaManager();

        Map<String, CellDimMember> rowMems = areaManager.getRowpartitionDimMemsByRow(rowIndex);
        Map<String, CellDimMember> colMems = areaManager.getColpartitionDimMemsByCol(colIndex);
        // The non-leaf result is ignored here. Callers see it because the map then holds fewer
        // entries than the area's partition dimension count; row entries come before column
        // entries in the LinkedHashMap.
        loadLeafDims(allDimMap, rowMems, colMems);
        return allDimMap;
    }

    /**
     * Adds row members, then column members, and returns true at the first non-leaf member,
     * leaving the map partial; null maps, empty keys and null members are skipped without counting
     * as non-leaf.
     */
    private boolean loadLeafDims(Map<String, String> allDimMap, Map<String, CellDimMember> rowMems, Map<String, CellDimMember> colMems) {
        boolean isNotLeaf = loadRowOrColDims(allDimMap, rowMems);
        if (isNotLeaf) {
            return isNotLeaf;
        }

        isNotLeaf = loadRowOrColDims(allDimMap, colMems);
        if (isNotLeaf) {
            return isNotLeaf;
        }
        return false;
    }

    /**
     * 加载cache中的维度和成员
     */
    private boolean loadPageViewDimsForLeaf(IEbSpreadManager ebSpreadManager, Map<String, String> allDimMap) {
        // With no page-view map, nothing is added and false is returned. Callers then proceed as
        // all-leaf, and the record query filters only by model and state.
        Map<String, PageViewDimMember> pageViewDimMemberMap = ebSpreadManager.getPageViewDims();
        if (pageViewDimMemberMap == null) {
            return false;
        }

        Iterator<Map.Entry<String, PageViewDimMember>> iterator = pageViewDimMemberMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, PageViewDimMember> next = iterator.next();
            String dimKey = next.getKey();
            PageViewDimMember dimMember = next.getValue();
            if (StringUtils.isEmpty(dimKey) || dimMember == null) {
                continue;
            }
            if (!dimMember.isIsleaf()) {
                return true;
            }
            allDimMap.put(dimKey, dimMember.getNumber());
        }
        return false;
    }


    /**
     * Same rule as loadPageViewDimsForLeaf for row or column members, but takes the number from
     * getDimMemberNumber; a later entry for a dimension already in the map replaces it.
     */
    private boolean loadRowOrColDims(Map<String, String> allDimMap, Map<String, CellDimMember> rowMems) {
        if (rowMems == null) {
            return false;
        }
        Iterator<Map.Entry<String, CellDimMember>> iterator = rowMems.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CellDimMember> next = iterator.next();
            String dimKey = next.getKey();
            CellDimMember dimMember = next.getValue();
            if (StringUtils.isEmpty(dimKey) || dimMember == null) {
                continue;
            }
            if (!dimMember.isIsleaf()) {
                return true;
            }
            allDimMap.put(dimKey, dimMember.getDimMemberNumber());
        }
        return false;
    }


}
