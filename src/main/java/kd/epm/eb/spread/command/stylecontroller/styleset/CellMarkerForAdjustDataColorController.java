/*
 * Marks spreadsheet cells whose dimension-member combination has in-use adjustment data with the
 * background color #DEE6FC. Both entry points first collect, for a fixed set of dimensions, the
 * member ids used by the page view and the row and column partitions. They then query adjust
 * records of type ADJUST in USING state filtered by those ids, keeping their hash codes and
 * dimension JSON. Each cell's merged page, row and column member numbers are matched against those
 * values. The whole-spread path colors cells directly on every sheet, while the multi-area path
 * first checks a per-instance cache of adjusted ids loaded once from t_eb_decomposeadjust and adds
 * its matches as an AreasStyle to the context.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.AadType;
import kd.epm.eb.common.enums.StateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * <p>
 * 调整数据格式
 * </p>
 */
public class CellMarkerForAdjustDataColorController implements ISpreadStyleControl {
    /**
     * Entity queried for adjust records; its hashcode and dimensionjson fields are read in
     * loadDimensHashCode.
     */
    private static final String BASE_ID = "eb_decomposeadjust";
    /**
     * Sub-entry name used only as a prefix, giving the filter field eb_decomposeadjustsub.type.
     */
    private static final String BASE_SUB_ID = "eb_decomposeadjustsub";
    /**
     * Only these seven dimensions feed the member-id filters; any other page-view, row or column
     * dimension is ignored when ids are gathered, though it still takes part in the per-cell
     * match.
     */
    private static final Set<String> FIX_DIMEN_KEYS = CollectionUtils.asSet(SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.Account.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.Version.getNumber(), SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.DataType.getNumber());
    /**
     * Adjusted member ids per dimension, filled by initAdjustData and read by checkHashData; the
     * four sets are shared by every controlFix call on this instance.
     */
    private final Set<Long> entityIds = Sets.newLinkedHashSetWithExpectedSize(128);
    private final Set<Long> accountIds = Sets.newLinkedHashSetWithExpectedSize(128);
    private final Set<Long> versionIds = Sets.newLinkedHashSetWithExpectedSize(16);
    private final Set<Long> auditTrailIds = Sets.newLinkedHashSetWithExpectedSize(26);

    /**
     * Guards the one-time load: after the first controlFix call the sets above are reused by every
     * later call on this instance, whatever model that call brings.
     */
    private boolean initData = false;

    /**
     * Whole-spread path: colors matching cells on every sheet of the book directly and does not
     * consult the cached id sets.
     */
    @Override
    public void control(SpreadStyleControlContext styleControlContext) {
        IEbSpreadManager ebSpreadManager = styleControlContext.getEbSpreadManager();
        setAlreadyAdjustCellStyle(ebSpreadManager);
    }

    /**
     * Multi-area path: matches become style areas added to the context instead of being written
     * into cells.
     */
    @Override
    public void controlFix(FixSpreadStyleControlContext fixSpreadStyleControlContext) {
        setAlreadyAdjustCellStyleFix(fixSpreadStyleControlContext);
    }

    /**
     * Reads every adjust row of the model with plain SQL and splits its entity, account, audit
     * trail and version ids into the four sets; an empty or null result still sets initData, so
     * the query is not repeated.
     */
    private void initAdjustData(IEbSpreadManager ebSpreadManager) {
        if (!initData) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fentity, faccount, faudittrail, fversion from t_eb_decomposeadjust where fmodel = ?",
                    ebSpreadManager.getModelobj().getId());
            // try-with-resources closes the DataSet even when reading a row throws.
            try (DataSet ds = DB.queryDataSet("queryAdjustKey", BgBaseConstant.epm, sql)) {
                if (ds != null) {
                    for (Row row : ds) {
                        entityIds.add(row.getLong("fentity"));
                        accountIds.add(row.getLong("faccount"));
                        auditTrailIds.add(row.getLong("faudittrail"));
                        versionIds.add(row.getLong("fversion"));
                    }
                }
            }
            initData = true;
        }
    }

    /**
     * 校验调整数据
     *
     * @param allMemberIds 维度 -> 成员id
     * @return true有调整数据, false无调整数据
     */
    private boolean checkHashData(Map<String, Set<Long>> allMemberIds) {
        if (allMemberIds == null || allMemberIds.isEmpty()) {
            return false;
        }
        // If any of the four cached sets is empty the method reports no data, even when another
        // dimension would overlap.
        if (auditTrailIds.isEmpty() || versionIds.isEmpty() || entityIds.isEmpty() || accountIds.isEmpty()) {
            return false;
        }
        //优先查版本和审计追踪
        Set<Long> _versionIds = allMemberIds.get(SysDimensionEnum.Version.getNumber());
        // One overlapping dimension is enough: for example page-view version 5 with cached
        // versions {5} returns true without looking at accounts or entities.
        boolean hashData = checkHashData(_versionIds, versionIds);
        if (hashData) {
            return true;
        }

        Set<Long> _auditTrailIds = allMemberIds.get(SysDimensionEnum.AuditTrail.getNumber());
        hashData = checkHashData(_auditTrailIds, auditTrailIds);
        if (hashData) {
            return true;
        }

        Set<Long> _accountIds = allMemberIds.get(SysDimensionEnum.Account.getNumber());
        hashData = checkHashData(_accountIds, accountIds);
        if (hashData) {
            return true;
        }

        Set<Long> _entityIds = allMemberIds.get(SysDimensionEnum.Entity.getNumber());
        // A dimension absent from the map yields null here, which the helper treats as no overlap.
        return checkHashData(_entityIds, entityIds);
    }

    /**
     * Returns true as soon as one id of chkMemberIds is found in memberIds; null or empty input
     * gives false.
     */
    private boolean checkHashData(Set<Long> chkMemberIds, Set<Long> memberIds) {
        if (chkMemberIds == null) {
            return false;
        }
        if (!chkMemberIds.isEmpty()) {
            for (Long _chkId : chkMemberIds) {
                if (memberIds.contains(_chkId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setAlreadyAdjustCellStyleFix(FixSpreadStyleControlContext fixSpreadStyleControlContext) {
        IEbSpreadManager ebSpreadManager = fixSpreadStyleControlContext.getEbSpreadManager();
        if (ebSpreadManager == null)
            return;

        // Without area managers there is nothing to match, and the id cache is not loaded.
        List<MultiAreaManager> areaManagers = ebSpreadManager.getMultiAreaManager();
        if (areaManagers == null || areaManagers.size() == 0) {
            return;
        }

        //加载已有调整数据的维度成员
        initAdjustData(ebSpreadManager);

        Long modelId = null;
        // Caches the model helper per model id so ModelCacheContext is asked only once per model
        // across all areas.
        Map<Long, IModelCacheHelper> modelCacheMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Set<Long>> allMemberIds = Maps.newHashMapWithExpectedSize(16);
        for (MultiAreaManager multiAreaManager : areaManagers) {
            IBaseEntry modelobj = ebSpreadManager.getModelobj();
            Long _modelId = modelobj.getId();
            // The first area's model id is kept for the query below; every area reads the model
            // from the same manager.
            if (modelId == null) {
                modelId = _modelId;
            }
            // 预加载缓存
            IModelCacheHelper modelCacheHelper = modelCacheMap.computeIfAbsent(_modelId, f -> ModelCacheContext.getOrCreate(_modelId));

            Map<String, Set<Long>> dimenMemberIds = loadFixDimenMemberIds(ebSpreadManager.getPageViewDims(),
                    multiAreaManager.getRowpartitionDimMems(), multiAreaManager.getRowpartitionDims(),
                    multiAreaManager.getColpartitionDimMems(), multiAreaManager.getColpartitionDims(),
                    modelCacheHelper);
            // Merges each area's ids into one union per dimension so a single query covers all
            // areas.
            for (Map.Entry<String, Set<Long>> entry : dimenMemberIds.entrySet()) {
                Set<Long> ids = allMemberIds.computeIfAbsent(entry.getKey(),
                        f -> Sets.newHashSetWithExpectedSize(entry.getValue().size()));
                ids.addAll(entry.getValue());
            }
        }

        //是否有调整数据，无则直接返回
        if (!checkHashData(allMemberIds)) {
            return;
        }

        // The query uses the union from all areas; an empty result ends the method before any
        // sheet is scanned.
        DynamicObjectCollection collection = loadDimensHashCode(modelId, allMemberIds);
        if (collection == null || collection.isEmpty()) {
            return;
        }
        // Hash codes serve as a cheap first filter per cell and the JSON strings confirm a hit;
        // both sets come from the same rows but are checked independently.
        Set<Integer> hashCodes = collection.stream().map(collect -> collect.getInt("hashcode")).collect(Collectors.toSet());
        Set<String> dimens = collection.stream().map(collect -> collect.getString("dimensionjson")).collect(Collectors.toSet());

        // Each area is scanned on its own data sheet and range and contributes its own AreasStyle.
        for (MultiAreaManager multiAreaManager : areaManagers) {
            ebSpreadManager.getModelobj();

            ISheet sheet = multiAreaManager.getData().getDataSheet();
            RangeModel areaRange = multiAreaManager.getAreaRange();
            String startpoint = multiAreaManager.getStartpoint();
            // Row and column member lookups are passed as method references so the same scan
            // serves both areas and the whole spread.
            List<Integer[]> adjustIndexs = dealAdjustCellStyle(ebSpreadManager,
                    multiAreaManager::getRowpartitionDimMemsByRow,
                    multiAreaManager::getColpartitionDimMemsByCol,
                    sheet, areaRange, startpoint, hashCodes, dimens);

            //前端设置下格式
            setCellStyles(fixSpreadStyleControlContext, adjustIndexs);
        }
    }

    /**
     * Turns each [row, column] pair into its own CellArea with the two trailing arguments set to
     * 1, skipping null pairs and pairs not of length 2; for [[3,5],[4,5]] two areas share one
     * CellStyleInfo, and with no valid pair nothing is added.
     */
    private void setCellStyles(FixSpreadStyleControlContext fixSpreadStyleControlContext, List<Integer[]> adjustIndexs) {
        List<AreasStyle> styles = fixSpreadStyleControlContext.getAreasStyles();

        List<CellArea> cellAreaList = new ArrayList<>(16);
        int rowIndex = 0;
        int colIndex = 1;
        for (Integer[] arr : adjustIndexs) {
            if (arr == null || arr.length != 2) {
                continue;
            }
            CellArea cellArea = new CellArea(arr[rowIndex], arr[colIndex], 1, 1);
            cellAreaList.add(cellArea);
        }
        if (org.apache.commons.collections.CollectionUtils.isEmpty(cellAreaList))
            return;
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setBkc("#DEE6FC");

        AreasStyle areasStyle = new AreasStyle(cellAreaList, cellStyleInfo);
        styles.add(areasStyle);
    }

    /**
     * Scans a rectangle of the sheet and, per cell, builds a dimension-to-member-number map
     * layered as page view, then row, then column, so a column member replaces a row member of the
     * same dimension, which replaces the page-view one.
     */
    private List<Integer[]> dealAdjustCellStyle(IEbSpreadManager ebSpreadManager,
                                                Function<Integer, Map<String, CellDimMember>> rowFunction,
                                                Function<Integer, Map<String, CellDimMember>> colFunction,
                                                ISheet sheet, RangeModel areaRange, String startpoint, Set<Integer> hashCodes, Set<String> dimens) {
        Map<String, String> dimensionMap = new HashMap<String, String>(32);
        Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
        pageViewDims.forEach((key, member) -> {
            dimensionMap.put(key, member.getNumber());
        });


        int colStart, colEnd, rowStart, rowEnd;
        int size = 2;
        // With no area range the whole value area is scanned, from its value start to the real
        // maximum row and column, both ends inclusive.
        if (areaRange == null) {
            colStart = sheet.getValueAreaColStart();
            colEnd = sheet.getRealMaxCols();

            rowStart = sheet.getValueAreaRowStart();
            rowEnd = sheet.getRealMaxRows();
        } else {
            // Area mode: startpoint "x:y" shifts the range start, x onto columns and y onto rows;
            // a string without exactly two parts leaves both shifts at 0, and a non-numeric part
            // throws NumberFormatException.
            int pointStartY = 0;
            int pointStartX = 0;
            String[] split = startpoint.split(":");
            if (split != null && split.length == size) {
                pointStartX = Integer.parseInt(split[0]);
                pointStartY = Integer.parseInt(split[1]);
            }

            // Example: YStart 2, YEnd 10 and startpoint "1:3" give rows 5 to 10; only the start is
            // shifted, never the end.
            rowStart = areaRange.getYStart() + pointStartY;
            rowEnd = areaRange.getYEnd();

            colStart = areaRange.getXStart() + pointStartX;
            colEnd = areaRange.getXEnd();
        }

        List<Integer[]> list = new ArrayList<>(16);
        for (int i = rowStart; i <= rowEnd; i++) {
            // Whole-sheet mode passes the absolute row to the lookup, area mode the offset from
            // rowStart, so row 5 above is looked up as 0.
            int realRowIndex = areaRange == null ? i : i - rowStart;
            Map<String, CellDimMember> dimMemsByRow = rowFunction.apply(realRowIndex);
            //TODO 可优化, 行列可合在一块处理
            Map<String, String> dimensionsByRow = new HashMap<String, String>(16) {{
                putAll(dimensionMap);
            }};
            if (dimMemsByRow != null && dimMemsByRow.size() > 0) {
                dimMemsByRow.forEach((key, member) -> {
                    if (member != null) {
                        dimensionsByRow.put(key, member.getDimMemberNumber());
                    }
                });
            }
            for (int j = colStart; j <= colEnd; j++) {
                int realColIndex = areaRange == null ? j : j - colStart;
                Map<String, CellDimMember> memsByCol = colFunction.apply(realColIndex);
                //TODO 可优化, 行列可合在一块处理
                Map<String, String> dimensionsByCol = new HashMap<String, String>(16) {{
                    putAll(dimensionsByRow);
                }};
                if (memsByCol != null && memsByCol.size() > 0) {
                    memsByCol.forEach((key, member) -> {
                        if (member != null) {
                            dimensionsByCol.put(key, member.getDimMemberNumber());
                        }
                    });
                }


                // User-defined dimensions are stripped by AdjustUtil before hashing; Map.hashCode
                // sums its entry hashes, so the result does not depend on insertion order.
                Map<String, String> dimensionMapTmp = AdjustUtil.removeUserdefinedNoneDimens(dimensionsByCol, ebSpreadManager.getModelCacheHelper());
                int cellHashCode = dimensionMapTmp.hashCode();
                // A hash hit alone is not enough: the JSON text must also be among the stored
                // strings before the cell is marked.
                if (hashCodes.contains(cellHashCode)) {
                    String jsonString = AdjustUtil.toJsonString(dimensionMapTmp);
                    if (dimens.contains(jsonString)) {
                        if (areaRange == null) {
                            // Whole-sheet mode colors the cell in place; the cell must be a
                            // StyleCell or the cast throws ClassCastException.
                            StyleCell styleCell = (StyleCell) sheet.getECell(i, j);
                            styleCell.setBackColor("#DEE6FC");
                        } else {
                            // Area mode records absolute sheet coordinates i and j, not the
                            // relative lookup indices.
                            list.add(new Integer[]{i, j});
                        }
                        dimensionMapTmp.clear();
                    }
                }
            }
        }
        return list;
    }


    /**
     * Unlike the multi-area path, this skips the cached-id pre-check and queries directly, taking
     * the model helper straight from ModelCacheContext.
     */
    public void setAlreadyAdjustCellStyle(IEbSpreadManager ebSpreadManager) {
        if (ebSpreadManager == null) {
            return;
        }
        IBaseEntry modelobj = ebSpreadManager.getModelobj();
        Long modelId = modelobj.getId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Set<Long>> allMemberIds = loadFixDimenMemberIds(ebSpreadManager.getPageViewDims(),
                ebSpreadManager.getRowpartitionDimMems(), ebSpreadManager.getRowpartitionDims(),
                ebSpreadManager.getColpartitionDimMems(), ebSpreadManager.getColpartitionDims(),
                modelCacheHelper);

        // An empty id map yields an empty collection, which ends the method below.
        DynamicObjectCollection collection = loadDimensHashCode(modelId, allMemberIds);

        if (collection == null || collection.isEmpty()) {
            return;
        }
        Set<Integer> hashCodes = collection.stream().map(collect -> collect.getInt("hashcode")).collect(Collectors.toSet());
        Set<String> dimens = collection.stream().map(collect -> collect.getString("dimensionjson")).collect(Collectors.toSet());

        IEBook ieBook = ebSpreadManager.getEbook();
        if (ieBook == null || ieBook.getSheetCount() == 0) {
            return;
        }
        // The scan's returned list is empty in this mode and is ignored, since colors are set in
        // place.
        for (int i = 0; i < ieBook.getSheetCount(); i++) {
            ISheet sheet = ieBook.getSheet(i);
            //TODO 有可能sheet为空？
            dealAdjustCellStyle(ebSpreadManager,
                    ebSpreadManager::getRowpartitionDimMemsByRow,
                    ebSpreadManager::getColpartitionDimMemsByCol,
                    sheet, null, null, hashCodes, dimens);
        }
    }

    /**
     * 查询使用中的调整数据的hashcode和维度json
     *
     * @param modelId 体系id
     * @param dimenMemberIds 维度 -> 成员id
     * @return 调整数据
     */
    private DynamicObjectCollection loadDimensHashCode(Long modelId, Map<String, Set<Long>> dimenMemberIds) {
        // A null model id or no member ids returns an empty collection rather than running an
        // unfiltered query.
        if (IDUtils.isNull(modelId) || CollectionUtils.isEmpty(dimenMemberIds)) {
            return new DynamicObjectCollection();
        }
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        // Only records whose sub-entry type is ADJUST and whose state is USING are matched.
        builder.add(String.join(".", BASE_SUB_ID, "type"), "=", AadType.ADJUST.getNumber());
        builder.add(AdjustUtil.getStateFilter(StateEnum.USING));
        for (Map.Entry<String, Set<Long>> entry : dimenMemberIds.entrySet()) {
            String key = entry.getKey();
            Set<Long> value = entry.getValue();
            // Each dimension becomes a filter on its lowercased name: one id uses =, several use
            // in; {Entity:{11}, Account:{7,8}} adds entity = 11 and account in (7,8).
            if (value.size() == 1) {
                builder.add(key.toLowerCase(), "=", value.iterator().next());
            } else {
                builder.add(key.toLowerCase(), "in", value);
            }
        }

        return QueryServiceHelper.query(BASE_ID, "hashcode,dimensionjson", builder.toArray());
    }

    private Map<String, Set<Long>> loadFixDimenMemberIds(Map<String, PageViewDimMember> pageViewDims,
                                                   List<List<CellDimMember>> rowpartitionDimMems, List<String> rowpartitionDims,
                                                   List<List<CellDimMember>> colpartitionDimMems, List<String> colpartitionDims,
                                                   IModelCacheHelper modelCacheHelper) {
        // dimen -> memberIds
        Map<String, Set<Long>> memberIds = new HashMap<>(16);
        // Page-view members of the fixed dimensions are resolved from number to id through the
        // model cache; a null member or a number the cache cannot resolve is skipped.
        for (Iterator<Map.Entry<String, PageViewDimMember>> iterator = pageViewDims.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, PageViewDimMember> next = iterator.next();
            String key = next.getKey();
            if (!FIX_DIMEN_KEYS.contains(key)) {
                continue;
            }
            PageViewDimMember pageViewDimMember = next.getValue();
            if (pageViewDimMember == null) {
                continue;
            }
            String number = pageViewDimMember.getNumber();
            Member member = modelCacheHelper.getMember(key, number);
            if (member == null) {
                continue;
            }
            Long memberId = member.getId();
            putMemberIds(memberIds, key, memberId);
        }

        // Shared by both partition passes so a dimension-number pair already resolved from rows is
        // not looked up again for columns.
        List<String> checkRepeat = new ArrayList<>(16);
        // 行定义
        loadDimenMemberIds(rowpartitionDimMems, rowpartitionDims, modelCacheHelper, memberIds, checkRepeat);

        // 列定义
        loadDimenMemberIds(colpartitionDimMems, colpartitionDims, modelCacheHelper, memberIds, checkRepeat);
        checkRepeat.clear();
        return memberIds;
    }

    /**
     * Members in each inner list line up with the dimension list by position. A null member is
     * skipped but still advances the index, so the members that follow keep their dimensions.
     */
    private void loadDimenMemberIds(List<List<CellDimMember>> colpartitionDimMems, List<String> colpartitionDims,
                                    IModelCacheHelper modelCacheHelper, Map<String, Set<Long>> memberIds, List<String> checkRepeat) {
        for (List<CellDimMember> cellDimMembers : colpartitionDimMems) {
            if (org.apache.commons.collections.CollectionUtils.isEmpty(cellDimMembers)) {
                continue;
            }
            // TODO index关系
            int index = 0;
            for (CellDimMember cellDimMember : cellDimMembers) {
                // Members beyond the end of the dimension list are skipped as well.
                if (cellDimMember == null || index >= colpartitionDims.size()) {
                    index++;
                    continue;
                }
                String key = colpartitionDims.get(index++);
                // The index is already advanced here, so skipping a non-fixed dimension keeps
                // later members aligned.
                if (!FIX_DIMEN_KEYS.contains(key)) {
                    continue;
                }
                if (cellDimMember == null) {
                    return;
                }
                String dimMemberNumber = cellDimMember.getDimMemberNumber();
                // A key such as "Account - A01" marks a dimension-number pair as already resolved.
                String join = String.join(" - ", key, dimMemberNumber);
                if (checkRepeat.contains(join)) {
                    continue;
                }
                Member member = modelCacheHelper.getMember(key, dimMemberNumber);
                if (member == null) {
                    continue;
                }
                Long memberId = member.getId();

                putMemberIds(memberIds, key, memberId);
                // Recorded only after a successful lookup, so an unresolved pair is tried again
                // when it reappears.
                checkRepeat.add(join);
            }
        }
    }

    /**
     * Creates the set on the first id of a dimension; a repeated id is absorbed by the set.
     */
    private void putMemberIds(Map<String, Set<Long>> memberIds, String key, Long memberId) {
        Set<Long> ids = memberIds.computeIfAbsent(key, f -> Sets.newHashSetWithExpectedSize(128));
        ids.add(memberId);
    }
}
