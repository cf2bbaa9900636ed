/*
 * Hides spreadsheet rows and columns whose dimension members fall outside a report process filter,
 * and builds the member-number sets that filters and queries use. Filter conditions arrive as a
 * list of groups, each mapping a dimension number to MemberCondition entries. resolveFilterMember
 * expands each group into member numbers, narrowed by read permission and, for property conditions
 * on the entity dimension, by the current entity. The dynamic-template path resolves and hides in
 * one call. The fixed-template path takes sets that are already resolved and only adds to the
 * caller's hidden row and column sets. getDefaultFilter supplies an entity filter entry when none
 * was saved, and getFilterId turns the members a template places on rows, columns, floats or page
 * views into a number "in" QFilter.
 */
package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class ReportDimFilterUtils {
    /**
     * Logger used by getPkId to record which key field was chosen for a dimension.
     */
    public static final Log log = LogFactory.getLog(ReportDimFilterUtils.class);

    /**
     * For a dynamic template, hides every value-area row and column of the sheet that no filter
     * group accepts. The row and column partition member lists are indexed by absolute sheet
     * position, and each position's member list lines up by index with getRowpartitionDims or
     * getColpartitionDims. Groups are alternatives: a position stays visible when at least one
     * group accepts all its members. With groups [{Entity:{A,B}}, {Entity:{C}}], a row whose
     * entity is C fails the first group, passes the second and stays visible.
     */
    public static void handleDynamicReportProcessFilterHidden(IEbSpreadManager spreadManager, List<Map<String, List<MemberCondition>>> filterMemberList, ISpreadContainer spreadContainer,String currentEntityNumber){
        // Positions, bounds and the value-area start are read from the first sheet only.
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        int valueAreaRowStart = sheet.getValueAreaRowStart();
        int valueAreaColStart = sheet.getValueAreaColStart();
        int realMaxRows = sheet.getRealMaxRows();
        int realMaxCols = sheet.getRealMaxCols();
        List<String> row_dimnums = spreadManager.getRowpartitionDims();
        List<String> col_dimnums = spreadManager.getColpartitionDims();

        // Both caches are obtained by the model id of the spread manager.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(spreadManager.getModelobj().getId());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(spreadManager.getModelobj().getId());
        List<Map<String, Set<String>>> filterMemberNumberList = new ArrayList<>(filterMemberList.size());
        Long busModelid = spreadManager.getBusModelid();
        // Fills filterMemberNumberList in place; when no group yields entries the result is empty
        // and the sheet is left untouched.
        resolveFilterMember(filterMemberList, memberPropCache, modelCacheHelper, filterMemberNumberList, busModelid,currentEntityNumber,spreadManager);
        if (CollectionUtils.isEmpty(filterMemberNumberList)) {
            return;
        }

        //可视区域
        Set<Integer> rowVisable = new HashSet<>(16);
        Set<Integer> colVisable = new HashSet<>(16);

        // allRow and allCol collect every value-area index, and whatever is not later marked
        // visible is hidden, so a position with no partition members ends up hidden too.
        Set<Integer> allRow = new HashSet<>(16);
        Set<Integer> allCol = new HashSet<>(16);

        // Walks rows from the value-area start up to, but not including, realMaxRows.
        for (int i = valueAreaRowStart; i < realMaxRows; i++) {
            allRow.add(i);
            List<CellDimMember> row_dimMembers = spreadManager.getRowpartitionDimMems().get(i);
            // Such a row has already been added to allRow, so skipping it here leaves it hidden.
            if (row_dimMembers == null || row_dimMembers.size() == 0){
                continue;
            }
            Set<Boolean> hiddenSet = new HashSet<>(2);
            for (Map<String, Set<String>> stringSetMap : filterMemberNumberList) {
                if (stringSetMap == null || stringSetMap.size() == 0) {
                    continue;
                }
                // Once any group has accepted the row, the remaining groups need not be checked.
                if (hiddenSet.contains(true)){
                    break;
                }
                // A group accepts a row when, for each row dimension with a non-null cell member
                // and an entry in the group, that entry contains the member number. Dimensions the
                // group does not name never reject. An empty entry rejects every member, so
                // {Account:{}} rejects all rows that carry an Account member.
                boolean rowCanVisable = true;
                int len = row_dimnums.size();
                for (int k = 0; k < len; k++) {
                    String dimKey = row_dimnums.get(k);
                    CellDimMember cellDimMember = row_dimMembers.get(k);
                    if (cellDimMember != null) {
                        // 判断行是否可读
                        Set<String> memberNumberSet = stringSetMap.get(dimKey);
                        if (memberNumberSet != null && !memberNumberSet.contains(cellDimMember.getDimMemberNumber())) {
                            rowCanVisable = false;
                        }
                    }
                }
                // hiddenSet records the verdicts so far; the row becomes visible only if it holds
                // true.
                hiddenSet.add(rowCanVisable);
            }

            if (hiddenSet.contains(true)) {
                //能读的行
                rowVisable.add(i);
            }
        }

        // Same test for columns, except that the inner loop runs over the column's member list
        // length and reads col_dimnums at the same index.
        for (int j = valueAreaColStart; j < realMaxCols; j++) {
            allCol.add(j);

            List<CellDimMember> col_dimMembers = (spreadManager.getColpartitionDimMems()).get(j);
            if (col_dimMembers == null || col_dimMembers.size() == 0){
                continue;
            }
            Set<Boolean> hiddenSet = new HashSet<>(2);
            for (Map<String, Set<String>> stringSetMap : filterMemberNumberList) {
                if (stringSetMap == null || stringSetMap.size() == 0) {
                    continue;
                }
                if (hiddenSet.contains(true)){
                    break;
                }
                boolean colCanVisable = true;
                for (int i = 0; i < col_dimMembers.size(); i++) {
                    String dimKey = col_dimnums.get(i);
                    CellDimMember cellDimMember = col_dimMembers.get(i);
                    if (cellDimMember != null) {
                        Set<String> memberNumberSet = stringSetMap.get(dimKey);
                        if (memberNumberSet != null && !memberNumberSet.contains(cellDimMember.getDimMemberNumber())) {
                            colCanVisable = false;
                        }
                    }
                }
                hiddenSet.add(colCanVisable);
            }

            if (hiddenSet.contains(true)) {
                colVisable.add(j);
            }

        }

        // Subtracting the visible indices leaves the ones to hide; setRowsVisible is only called
        // when something remains.
        allRow.removeAll(rowVisable);
        if (CollectionUtils.isNotEmpty(allRow)) {
            spreadContainer.setRowsVisible(new ArrayList<>(allRow), false);
        }

        allCol.removeAll(colVisable);
        if (CollectionUtils.isNotEmpty(allCol)) {
            spreadContainer.setColumnsVisible(new ArrayList<>(allCol), false);
        }

    }

    /**
     * For one area of a fixed template, adds to rowHidden and colHidden the sheet rows and columns
     * that no filter group accepts, using member-number sets that are already resolved. The caller
     * owns both sets, and this method never changes visibility on the container itself. Rows and
     * columns that pass are taken out of the sets again. Columns are examined only when startIndex
     * is 0, and hiding the whole area by its page-view member also needs startIndex 0.
     */
    public static void handleFixReportProcessFilterHidden(MultiAreaManager multiAreaManager,
                                                    List<Map<String, Set<String>>> filterMemberNumberList,
                                                    String areaOverLap,
                                                    ISpreadContainer spreadContainer,
                                                    int startIndex,
                                                    Set<Integer> rowHidden,
                                                    Set<Integer> colHidden){
        if (CollectionUtils.isEmpty(filterMemberNumberList)) {
            return;
        }
        MultiAreaManager.ValueArea valueRowColStart = multiAreaManager.getValueAreaStart();
        int row_start = valueRowColStart.getRow_start();
        int col_start = valueRowColStart.getCol_start();
        List<String> row_dimnums = multiAreaManager.getRowpartitionDims();
        List<String> col_dimnums = multiAreaManager.getColpartitionDims();
        // Header depths count each partition dimension plus any property columns shown for those
        // dimensions; for example, two row dimensions with one property column give
        // rowHeadDimsCount 3.
        int rowHeadDimsCount = row_dimnums.size();
        int colHeadDimsCount = col_dimnums.size();
        if (multiAreaManager.getDimPropertys() != null) {
            rowHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), row_dimnums);
            colHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), col_dimnums);
        }

        int rowSize = multiAreaManager.getRowpartitionDimMems().size();
        Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();

        // Flags the area when any filter group names one of the area's page-view dimensions with
        // an empty set, or with a set lacking the page-view member's number. A page-view member
        // that cannot be found in the model cache is not judged. Here a single rejecting group is
        // enough, and the breaks end all three loops once the flag is set.
        boolean isNeedHiddenByAreaPageView = false;
        for (Map.Entry<String, PageViewDimMember> pageViewDimMemberEntry : areaPageViewDims.entrySet()) {
            if (isNeedHiddenByAreaPageView) break;
            for (Map<String, Set<String>> stringListMap : filterMemberNumberList) {
                if (isNeedHiddenByAreaPageView) break;
                for (Map.Entry<String, Set<String>> filterMap : stringListMap.entrySet()) {
                    if (isNeedHiddenByAreaPageView) break;
                    if (pageViewDimMemberEntry.getKey().equals(filterMap.getKey()) && CollectionUtils.isNotEmpty(filterMap.getValue())) {
                        PageViewDimMember pageViewDimMember = pageViewDimMemberEntry.getValue();
                        Member member = multiAreaManager.getModelCacheHelper().getMember(filterMap.getKey(), pageViewDimMember.getNumber());
                        if (member == null) {
                            continue;
                        }
                        if (!filterMap.getValue().contains(member.getNumber())) {
                            isNeedHiddenByAreaPageView = true;
                            break;
                        }
                    } else if (pageViewDimMemberEntry.getKey().equals(filterMap.getKey()) && CollectionUtils.isEmpty(filterMap.getValue())){
                        isNeedHiddenByAreaPageView = true;
                        break;
                    }
                }
            }

        }
        // With the flag set and startIndex 0, the whole area is hidden along the axis named by
        // areaOverLap. "col" hides rows from row_start minus the column header depth through the
        // area's Y_end, "row" hides columns X_start through X_end, and any other value hides
        // nothing. Otherwise the per-row test below runs.
        if (isNeedHiddenByAreaPageView && startIndex==0){
            if ("col".equals(areaOverLap)) {
                for (int x =row_start - colHeadDimsCount;x <=multiAreaManager.getAreaRange().getY_end();x++){
                    rowHidden.add(x);
                }
            } else if ("row".equals(areaOverLap)) {
                for (int j =multiAreaManager.getAreaRange().getX_start();j <= multiAreaManager.getAreaRange().getX_end();j++){
                    colHidden.add(j);
                }
            }
        } else {
            // 可视区域
            Set<Integer> rowVisable = new HashSet<>(16);
            Set<Integer> colVisable = new HashSet<>(16);
            // i is an absolute sheet row, and row = i - row_start indexes getRowpartitionDimMems;
            // indices outside that list are skipped. For example, with row_start 5, sheet row 7
            // reads member list 2.
            for (int i = startIndex; i <= multiAreaManager.getAreaRange().getY_end() + row_start + colHeadDimsCount; i++) {
                int row = i - row_start;
                if (row < 0 || row > rowSize - 1) continue;
                int relativerow = row;
                List<CellDimMember> row_dimMembers = multiAreaManager.getRowpartitionDimMems().get(row);
                if (row_dimMembers == null || row_dimMembers.size() == 0) {
                    continue;
                } else {
                    // Only rows whose count of non-null, non-property members equals the number of
                    // row dimensions are filtered; all other rows are left as they are.
                    long rowDimCount = row_dimMembers.stream().filter(dimmem -> (dimmem != null && !dimmem.isProperty())).count();
                    if (row_dimnums.size() != rowDimCount) {
                        continue;
                    }
                }
                //这是行
                rowHidden.add(relativerow + row_start);

                // The row has just been marked hidden and is removed from rowHidden again below if
                // a group accepts it.
                Set<Boolean> hiddenSet = new HashSet<>(2);
                for (Map<String, Set<String>> stringSetMap : filterMemberNumberList) {
                    if (stringSetMap == null || stringSetMap.size() == 0) {
                        continue;
                    }
                    if (hiddenSet.contains(true)) break;
                    boolean rowCanVisable = true;
                    int len = row_dimnums.size();
                    // The member list mixes dimension and property cells in header order, so the
                    // dimension's position is looked up among the row headers of type "Dimension"
                    // rather than taken from k.
                    for (int k = 0; k < len; k++) {
                        String dimKey = row_dimnums.get(k);
                        List<IHeaderInfo> rowHeaders = multiAreaManager.getRowHeaders();
                        int index = -1;
                        for (int i1 = 0; i1 < rowHeaders.size(); i1++) {
                            IHeaderInfo iHeaderInfo = rowHeaders.get(i1);
                            if ("Dimension".equals(iHeaderInfo.getType())) {
                                if (dimKey.equals(iHeaderInfo.getNumber())) {
                                    //序号
                                    index = i1;
                                    break;
                                }
                            }
                        }

                        CellDimMember cellDimMember = row_dimMembers.get(index);
                        if (cellDimMember != null) {
                            // 判断单元格是否可读
                            Set<String> memberNumberSet = stringSetMap.get(dimKey);
                            if (memberNumberSet != null && !memberNumberSet.contains(cellDimMember.getDimMemberNumber())) {
                                rowCanVisable = false;
                            }
                        }
                    }
                    hiddenSet.add(rowCanVisable);
                }
                if (hiddenSet.contains(true)) {
                    //能读的行
                    rowVisable.add(relativerow + row_start);
                }
            }
            // Removing the visible rows also clears entries for those rows that earlier calls put
            // into the shared set.
            rowHidden.removeAll(rowVisable);

            if (startIndex == 0) {
                // j is an absolute sheet column running from 0 to the area's X_end plus col_start
                // plus the row header depth, and col = j - col_start indexes
                // getColpartitionDimMems.
                for (Integer j = 0; j <= multiAreaManager.getAreaRange().getX_end() + col_start + rowHeadDimsCount; j++) {
                    int col = j - col_start;
                    if (col < 0 || col > multiAreaManager.getColpartitionDimMems().size() - 1) continue;

                    int relativecol = col;
                    // 已经为隐藏列的不再重复处理
                    if (colHidden.contains(relativecol + col_start)) {
                        continue;
                    }
                    List<CellDimMember> col_dimMembers = multiAreaManager.getColpartitionDimMems().get(col);
                    if (col_dimMembers == null || col_dimMembers.size() == 0) {
                        continue;
                    } else {
                        // The same rule as for rows: only columns whose non-null, non-property
                        // member count matches the column dimension count are filtered.
                        long colDimCount = col_dimMembers.stream().filter(dimmem -> (dimmem != null && !dimmem.isProperty())).count();
                        if (col_dimnums.size() != colDimCount) {
                            continue;
                        }
                    }
                    colHidden.add(relativecol + col_start);

                    Set<Boolean> hiddenSet = new HashSet<>(2);
                    for (Map<String, Set<String>> stringSetMap : filterMemberNumberList) {
                        if (stringSetMap == null || stringSetMap.size() == 0) {
                            continue;
                        }
                        if (hiddenSet.contains(true)) {
                            break;
                        }
                        boolean colCanVisable = true;
                        for (int i = 0; i < col_dimnums.size(); i++) {
                            String dimKey = col_dimnums.get(i);
                            List<IHeaderInfo> colHeaders = multiAreaManager.getColHeaders();
                            int index = -1;
                            for (int i1 = 0; i1 < colHeaders.size(); i1++) {
                                IHeaderInfo iHeaderInfo = colHeaders.get(i1);
                                if ("Dimension".equals(iHeaderInfo.getType())) {
                                    if (dimKey.equals(iHeaderInfo.getNumber())) {
                                        index = i1;
                                        break;
                                    }
                                }
                            }
                            CellDimMember cellDimMember = col_dimMembers.get(index);
                            if (cellDimMember != null) {
                                Set<String> memberNumberSet = stringSetMap.get(dimKey);
                                if (memberNumberSet != null && !memberNumberSet.contains(cellDimMember.getDimMemberNumber())) {
                                    colCanVisable = false;
                                }
                            }
                        }
                        hiddenSet.add(colCanVisable);
                    }

                    if (hiddenSet.contains(true)) {
                        colVisable.add(relativecol + col_start);
                    }
                }
                colHidden.removeAll(colVisable);
            }
        }
    }

    /**
     * Converts each filter group's MemberCondition lists into sets of member numbers and appends
     * groups that have entries to filterMemberNumberList, which the caller supplies and reads
     * afterwards. A non-property condition expands its member number in its view by its range. A
     * property condition takes the members that refer to that property value. Both kinds are
     * intersected with the member numbers readable for that dimension, but only when that
     * permission set is non-empty, so an empty permission set leaves them unrestricted.
     */
    public static void resolveFilterMember(List<Map<String, List<MemberCondition>>> filterMemberList,
                                           MemberPropCache memberPropCache,
                                           IModelCacheHelper modelCacheHelper,
                                           List<Map<String, Set<String>>> filterMemberNumberList,
                                           Long businessModelId,String currentEntityMember,IEbSpreadManager spreadManager) {
        // Ids of every dimension view of the entity dimension in this model; property conditions
        // on the entity dimension are narrowed to the current entity's members across these views.
        QFilter qFilter = new QFilter("model", "=", modelCacheHelper.getModelobj().getId());
        qFilter.and("dimension.number", "=", SysDimensionEnum.Entity.getNumber());
        DynamicObjectCollection entityViewIdSet = QueryServiceHelper.query("eb_dimensionview", "id", qFilter.toArray());
        for (Map<String, List<MemberCondition>> stringListMap : filterMemberList) {
            Map<String, Set<String>> temp = new HashMap<>(16);
            for (Map.Entry<String, List<MemberCondition>> entry : stringListMap.entrySet()) {
                Set<String> memberList = new HashSet<>(16);
                Set<String> propMemberList = new HashSet<>(16);
                String key = entry.getKey();
                // A key with the "$default" suffix, as added by getDefaultFilter, is treated as
                // the plain dimension. If a group holds both forms, whichever is met later in map
                // iteration replaces the other in temp.
                if (key.endsWith("$default")) {
                    key = key.replace("$default", "");
                }

                //成员角色兼容
                Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(key,modelCacheHelper.getModelobj().getId(),businessModelId,DimMembPermType.READ,true);

                for (MemberCondition memberCondition : entry.getValue()) {
                    if (memberCondition.isProp()) {
                        // A property value with no referring members adds nothing.
                        Set<String> result = memberPropCache.getRefMemberNums(key, IDUtils.toLong(memberCondition.getId()));
                        if (CollectionUtils.isEmpty(result)) {
                            continue;
                        }
                        Set<String> membersByPropValues = new HashSet<>(result);
                        if (CollectionUtils.isNotEmpty(permMembNumbers) && CollectionUtils.isNotEmpty(membersByPropValues)) {
                            membersByPropValues.retainAll(permMembNumbers);
                        }

                        //属性+实体
                        if (CollectionUtils.isNotEmpty(membersByPropValues) && SysDimensionEnum.Entity.getNumber().equals(key) && StringUtils.isNotEmpty(currentEntityMember) && CollectionUtils.isNotEmpty(entityViewIdSet)) {
                            // Keeps only members also found by expanding currentEntityMember with
                            // range VALUE_50 in each entity view; if none of the views yields
                            // members, the set becomes empty.
                            Set<String> collect = new HashSet<>(16);
                            for (DynamicObject dynamicObject : entityViewIdSet) {
                                List<Member> member = modelCacheHelper.getMember(key, dynamicObject.getLong("id"), currentEntityMember, RangeEnum.VALUE_50.getValue());
                                if (CollectionUtils.isNotEmpty(member)) {
                                    collect.addAll(member.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
                                }
                            }
                            membersByPropValues.retainAll(collect);
                        }

                        if (CollectionUtils.isNotEmpty(membersByPropValues)) {
                            propMemberList.addAll(membersByPropValues);
                        }
                    } else {
                        // getRange must hold an integer string; anything else makes
                        // Integer.parseInt throw NumberFormatException, which is not caught here.
                        List<Member> member = modelCacheHelper.getMember(key, IDUtils.toLong(memberCondition.getViewId()), memberCondition.getNumber(), Integer.parseInt(memberCondition.getRange()));

                        Set<String> collect = member.stream().map(x -> x.getNumber()).collect(Collectors.toSet());

                        if (CollectionUtils.isNotEmpty(permMembNumbers) && CollectionUtils.isNotEmpty(collect)) {
                            collect.retainAll(permMembNumbers);
                        }

                        memberList.addAll(collect);
                    }
                }

                // Combines the two kinds of result. When both are non-empty their intersection is
                // used, falling back to the union if they share nothing; otherwise the union is
                // used. For example, {A,B} and {B,C} give {B}, while {A} and {C} give {A,C}.
                if (CollectionUtils.isNotEmpty(memberList) && CollectionUtils.isNotEmpty(propMemberList)) {
                    Set<String> result = new HashSet<>(16);
                    result.addAll(memberList);
                    result.retainAll(propMemberList);
                    if (CollectionUtils.isEmpty(result)) {
                        memberList.addAll(propMemberList);
                    } else {
                        memberList = result;
                    }
                } else {
                    memberList.addAll(propMemberList);
                }
                // The entry is stored even when empty, and an empty set later rejects every member
                // of that dimension.
                temp.put(key, memberList);
            }
            // A group with no entries produces an empty temp and is not added.
            if (temp.size() > 0) {
                filterMemberNumberList.add(temp);
            }
        }
    }

    /**
     * Builds the default entity filter: one non-property condition for the entity member numbered
     * currnetEntityNumber, with range VALUE_50 and view orgViewId. Returns an empty list when that
     * number is not found in the entity dimension.
     */
    public static List<MemberCondition> getDefaultFilterEntity(IModelCacheHelper modelCacheHelper,String currnetEntityNumber,ITemplateModel templateModel,Long orgViewId) {
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), currnetEntityNumber);
        if (member != null) {
            templateModel.getDimemsionViews();
            // The range goes in as a decimal string because resolveFilterMember reads it back with
            // Integer.parseInt.
            MemberCondition memberCondition = new MemberCondition(member.getNumber(), member.getName(),"",RangeEnum.VALUE_50.getValue()+"");
            memberCondition.setId(member.getId()+"");
            memberCondition.setProp(Boolean.FALSE);
            memberCondition.setViewId(orgViewId+"");
            return Collections.singletonList(memberCondition);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns the filter map for a process: the deserialized filterMemberStr, or an empty map. A
     * default entity entry is added under the entity number plus "$default" when the template
     * filters by entity and neither key is present. Whenever that default is added, the whole map
     * is serialized into the page cache under processId followed by "filterMemberCache", such as
     * "42filterMemberCache" for process 42. A template without filter dimensions removes that
     * cache key and yields an empty map.
     */
    public static Map<String, List<MemberCondition>> getDefaultFilter(String filterMemberStr,
                                                                      IModelCacheHelper modelCacheHelper,
                                                                      String entityNumber,
                                                                      ITemplateModel templateModel,
                                                                      IPageCache pageCache,
                                                                      Long processId,
                                                                      Long orgViewId){
        Map<String, List<MemberCondition>> filterMember = new HashMap<>(16);
        if (CollectionUtils.isEmpty(templateModel.getFilterDims())) {
            pageCache.remove((processId)+"filterMemberCache");
            return filterMember;
        }

        if (StringUtils.isNotEmpty(filterMemberStr)){
            // A string that deserializes to null is returned as null without a default entity, so
            // callers must handle a null map.
            filterMember = (Map<String, List<MemberCondition>>)ObjectSerialUtil.deSerializedBytes(filterMemberStr);
            if (filterMember==null){
                return filterMember;
            }
            if (!filterMember.containsKey(SysDimensionEnum.Entity.getNumber()) && !filterMember.containsKey(SysDimensionEnum.Entity.getNumber()+"$default")){
                List<String> filterDims = templateModel.getFilterDims();
                if (CollectionUtils.isNotEmpty(filterDims) && filterDims.contains(SysDimensionEnum.Entity.getNumber())) {
                    List<MemberCondition> defaultFilterEntity = getDefaultFilterEntity(modelCacheHelper,entityNumber,templateModel,orgViewId);
                    if (CollectionUtils.isNotEmpty(defaultFilterEntity)) {
                        filterMember.put(SysDimensionEnum.Entity.getNumber()+"$default",defaultFilterEntity);
                        pageCache.put(processId+"filterMemberCache",ObjectSerialUtil.toByteSerialized(filterMember));
                    }
                }
            }
        } else {
            // With no saved string the map starts empty, so at most the default entity entry ends
            // up in it.
            List<String> filterDims = templateModel.getFilterDims();
            if (CollectionUtils.isNotEmpty(filterDims) && filterDims.contains(SysDimensionEnum.Entity.getNumber())) {
                List<MemberCondition> defaultFilterEntity = getDefaultFilterEntity(modelCacheHelper,entityNumber,templateModel,orgViewId);
                if (CollectionUtils.isNotEmpty(defaultFilterEntity)) {
                    filterMember.put(SysDimensionEnum.Entity.getNumber()+"$default",defaultFilterEntity);
                    pageCache.put(processId+"filterMemberCache",ObjectSerialUtil.toByteSerialized(filterMember));
                }
            }
        }
        return filterMember;
    }

    /**
     * Builds a QFilter restricting "number" to the members of dimNumber that the template places
     * on rows, columns, floats or page views, or returns null when there are none. For the entity
     * dimension, when defaultDimMember names a current organization found in the model, the set is
     * further limited. It keeps only the numbers from getAllMembers of that organization, taken in
     * viewId and in every other entity view of the spread manager whose key is the entity number
     * alone or followed by "_". A non-null result is always a one-element list.
     */
    public static List<QFilter> getFilterId(Long viewId, String dimNumber, Map<String, Long> defaultDimMember,
                                            ITemplateModel templateModel, IEbSpreadManager spreadManager,Long processId,String processType) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        Set<String> rowOrColMembers = getRowOrColMembers(dimNumber,templateModel,processId,processType,spreadManager);
        if (CollectionUtils.isEmpty(rowOrColMembers)) {
            return null;
        }

        if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            String curOrgNumber = "";
            if (defaultDimMember != null) {
                Long curOrgId = defaultDimMember.get(dimNumber);
                Member member = modelCacheHelper.getMember(dimNumber,curOrgId);
                if (member != null) {
                    curOrgNumber = member.getNumber();
                }
            }
            if (StringUtils.isNotEmpty(curOrgNumber)) {
                Dimension _dim = modelCacheHelper.getDimension(dimNumber);
                Member _dimMember = _dim.getMember(viewId,curOrgNumber);
                if (_dimMember != null && SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                    Set<String> processMemberId = _dimMember.getAllMembers().stream().map(x -> x.getNumber()).collect(Collectors.toSet());
                    Set<Long> entityViewIdSet = new HashSet<>(16);
                    for (Map.Entry<String, Long> stringLongEntry : spreadManager.getDimemsionViews().entrySet()) {
                        if (stringLongEntry.getKey().equals(SysDimensionEnum.Entity.getNumber())
                                ||stringLongEntry.getKey().startsWith(SysDimensionEnum.Entity.getNumber()+"_")){
                            // viewId has already been covered above, so it is left out of the
                            // extra views.
                            if (!stringLongEntry.getValue().equals(viewId)) {
                                entityViewIdSet.add(stringLongEntry.getValue());
                            }
                        }
                    }
                    if (CollectionUtils.isNotEmpty(entityViewIdSet)) {
                        for (Long aLong : entityViewIdSet) {
                            _dimMember = _dim.getMember(aLong, curOrgNumber);
                            if (_dimMember != null) {
                                processMemberId.addAll(_dimMember.getAllMembers().stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
                            }
                        }
                    }
                    // The intersection may leave the set empty, which also leads to a null result
                    // below.
                    rowOrColMembers.retainAll(processMemberId);
                }
            }
        }
        if (CollectionUtils.isEmpty(rowOrColMembers)) {
            return null;
        }

        return Collections.singletonList( new QFilter("number","in",rowOrColMembers));
    }

    /**
     * Gathers the member numbers of dimNumber used by the template after replacing report
     * variables with their values for processId. Template type 1 reads the dynamic partition
     * settings: row partitions first, and column partitions only when rows yield nothing. Any
     * other type walks every area manager, adding members from column headers, row headers, float
     * settings and the area page view. Variable values are loaded only for a non-null processId;
     * otherwise getRealDimByVar receives a null map.
     */
    private static Set<String> getRowOrColMembers(String dimNumber, ITemplateModel templateModel,Long processId,String processType, IEbSpreadManager spreadManager) {
        int templatetype = templateModel.getTemplateBaseInfo().getTemplatetype();

        Map<String, Map<String, String>> varValus = null;
        if (IDUtils.isNotNull(processId)) {
            varValus = ReportVarUtil.getVarValues(processType, templateModel.getModelId(), processId, templateModel.getTemplateBaseInfo().getVarBase());
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        Set<String> members = new HashSet<>(16);
        if (templatetype == 1) {
            IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
            getDynamicTemplateRowOrColMembers(dimNumber, templateModel, varValus, modelCacheHelper, members, partitionSetting.getRowPartition(), spreadManager);
            if (CollectionUtils.isNotEmpty(members)){
                return members;
            }
            getDynamicTemplateRowOrColMembers(dimNumber, templateModel, varValus, modelCacheHelper, members, partitionSetting.getColPartition(), spreadManager);
        } else {
            Map<String, Long> dimemsionViews = spreadManager.getDimemsionViews();
            for (MultiAreaManager multiAreaManager : spreadManager.getMultiAreaManager()) {
                List<IHeaderInfo> colHeaders = multiAreaManager.getColHeaders();
                List<IHeaderInfo> rowHeaders = multiAreaManager.getRowHeaders();
                int index = -1;
                // The view comes from DimensionViewServiceHelper, but an entry keyed by the
                // dimension number, "_" and the area index replaces it when present.
                Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, dimNumber, multiAreaManager.getAreaIndex());
                if (dimemsionViews.containsKey(dimNumber + "_" + multiAreaManager.getAreaIndex())) {
                    viewId = dimemsionViews.get(dimNumber + "_" + multiAreaManager.getAreaIndex());
                }
                // The loop has no break, so when the dimension appears in several dimension
                // headers the last position wins.
                for (int i = 0; i < colHeaders.size(); i++) {
                    IHeaderInfo colDimNumber = colHeaders.get(i);
                    if ("Dimension".equals(colDimNumber.getType())) {
                        if (colDimNumber.getNumber().equals(dimNumber)) {
                            index = i;
                        }
                    }
                }
                if (index != -1) {
                    for (List<CellDimMember> colpartitionDimMem : multiAreaManager.getColpartitionDimMems()) {
                        // Member lists shorter than that position are skipped.
                        if (colpartitionDimMem.size() <= index){
                            continue;
                        }
                        CellDimMember cellDimMember = colpartitionDimMem.get(index);
                        String number = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), cellDimMember.getDimMemberNumber(), dimNumber, varValus);
                        Member member = modelCacheHelper.getMember(dimNumber, viewId, number);
                        if (member == null){
                            continue;
                        }
                        members.add(member.getNumber());
                    }
                }
                index = -1;
                for (int i = 0; i < rowHeaders.size(); i++) {
                    IHeaderInfo rowDimNumber = rowHeaders.get(i);
                    if ("Dimension".equals(rowDimNumber.getType())) {
                        if (rowDimNumber.getNumber().equals(dimNumber)) {
                            index = i;
                        }
                    }
                }

                if (index != -1) {
                    List<List<CellDimMember>> rowpartitionDimMems = multiAreaManager.getRowpartitionDimMems();
                    for (int i = 0; i < rowpartitionDimMems.size(); i++) {
                        List<CellDimMember> cellDimMembers = rowpartitionDimMems.get(i);
                        if (CollectionUtils.isNotEmpty(cellDimMembers) && cellDimMembers.get(index) != null) {
                            CellDimMember cellDimMember = cellDimMembers.get(index);
                            String number = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), cellDimMember.getDimMemberNumber(), dimNumber, varValus);
                            Member member = modelCacheHelper.getMember(dimNumber, viewId, number);
                            if (member != null) {
                                members.add(member.getNumber());
                            }
                        }
                    }

                    // Float settings are read only when the dimension is a row header. Every area
                    // setting whose range string starts with this area's index adds the members of
                    // its matching float dimension entries, each expanded by its scope in the
                    // area's view.
                    for (IMultiAreaSetting areaRange : templateModel.getAreaRanges()) {
                        if (areaRange.getAreaRange().startsWith(multiAreaManager.getAreaIndex())) {
                            for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                                for (IRowColDimensionEntry rowColDimensionEntry : floatInfo.getPartition().getRowColDimensionEntries()) {
                                    if (rowColDimensionEntry.getDimension().getNumber().equals(dimNumber)) {
                                        for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
                                            String number = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), dimNumber, varValus);
                                            List<Member> member1 = modelCacheHelper.getMember(dimNumber, viewId, number,member.getScope());
                                            members.addAll(member1.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
                Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();
                if (areaPageViewDims.containsKey(dimNumber)) {
                    PageViewDimMember pageViewDimMember = areaPageViewDims.get(dimNumber);
                    String number1 = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), pageViewDimMember.getNumber(), dimNumber, varValus);
                    Member member = modelCacheHelper.getMember(dimNumber, viewId, number1);
                    if (member == null){
                        continue;
                    }
                    members.add(member.getNumber());
                }

            }
        }
        return members;
    }

    /**
     * Adds to members every member of dimNumber listed in the given partitions, each resolved
     * through report variables and expanded by its scope in the spread manager's view for
     * dimNumber. The caller passes the row partitions or the column partitions as colPartition.
     * For the metric dimension it also adds the partition's metric members, looked up by number
     * without a view, and skips numbers that are not found.
     */
    private static void getDynamicTemplateRowOrColMembers(String dimNumber, ITemplateModel templateModel, Map<String, Map<String, String>> varValus, IModelCacheHelper modelCacheHelper, Set<String> members, List<RowColPartition> colPartition, IEbSpreadManager ebSpreadManager) {
        for (RowColPartition rowColPartition : colPartition) {
            for (IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()) {
                IDimension dimension = rowColDimensionEntry.getDimension();
                if (!dimension.getNumber().equals(dimNumber)){
                    continue;
                }

                Long viewId = ebSpreadManager.getDimemsionViews().get(dimNumber);

                for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
                    String memNumber = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), dimNumber, varValus);
                    List<Member> cacheMems = modelCacheHelper.getMember(dimNumber, viewId, memNumber,member.getScope());
                    members.addAll(cacheMems.stream().map(x->x.getNumber()).collect(Collectors.toSet()));
                }
            }
            // Metric members are held apart from the dimension entries, so only a metric request
            // reads them.
            if (!dimNumber.equals(SysDimensionEnum.Metric.getNumber())){
                continue;
            }
            for (IMetricDimMmeber metricDimMmeber : rowColPartition.getMetricDimMmebers()) {
                String memNumber = ReportVarUtil.getRealDimByVar(templateModel.getModelId(), metricDimMmeber.getNumber(), dimNumber, varValus);
                Member member = modelCacheHelper.getMember(dimNumber, memNumber);
                if (member == null) {
                    continue;
                }
                members.add(member.getNumber());
            }
        }
    }


    /**
     * Chooses the key field for a dimension's members. It returns "id" for dimensions in
     * View.NoViewDimNums and for ChangeType. For other dimensions it returns "memberid" when the
     * view viewId loads and its source is not "1", and "id" otherwise, logging the choice.
     */
    private static String getPkId(@NotNull String dimensionNumber, @NotNull Long viewId){
        String result = "id";
        if (View.NoViewDimNums.contains(dimensionNumber)) {
            return result;
        } else{
            if (!SysDimensionEnum.ChangeType.getNumber().equals(dimensionNumber)) {
                DynamicObject view = queryView(viewId);
                if(view != null && !"1".equals(view.getString("source"))) {
                    result = "memberid";
                }
            }
        }
        log.info("dimnumber is:{} pkfild is:{} ", dimensionNumber, result);
        return result;
    }

    /**
     * Loads the eb_dimensionview record viewId through the business data cache, with only the
     * listed fields filled.
     */
    private static DynamicObject queryView(@NotNull Long viewId) {
        return BusinessDataServiceHelper.loadSingleFromCache(viewId, "eb_dimensionview",
                "id, number, name, source, usag");
    }
}
