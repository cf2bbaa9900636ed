package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * Write-permission helpers for the lock controllers: which permission groups a report's rows,
 * columns and page take part in, and the members to check them with.
 */
public class MemPermControllerHelper {

    /**
     * The checker is built for the report's model and dataset.
     */
    public static DimMemberPermChecker getWritePermChecker(IEbSpreadManager ebSpreadManager) {
        return DimMembPermHelper.getWritePermChecker(ebSpreadManager.getModelobj().getId(), ebSpreadManager.getDatasetid());
    }

    public static List<PermDimGroup> getPermDimGroupsWithData(Long modelId, Long datasetId) {
        List<PermDimGroup> groups = DimMembPermHelper.getPermDimGroups(modelId, datasetId);
        // A null from the helper becomes a new empty list, so callers can loop over it without a
        // null check.
        return groups == null ? new ArrayList<>() : groups;
    }

    /**
     * The groups that involve at least one of the report's row (isrow) or column dimensions.
     */
    public static List<PermDimGroup> getRowColPermGroup(IEbSpreadManager ebSpreadManager, boolean isrow) {
        // The groups are read again on every call.
        List<PermDimGroup> groups = getPermDimGroupsWithData(ebSpreadManager.getModelobj().getId(), ebSpreadManager.getDatasetid());
        return filterGroups(groups, isrow ? ebSpreadManager.getRowpartitionDims() : ebSpreadManager.getColpartitionDims());
    }

    /**
     * The given groups that involve at least one of the area's row (isrow) or column dimensions.
     */
    public static List<PermDimGroup> getRowColPermGroup(MultiAreaManager multiAreaManager, boolean isrow, List<PermDimGroup> permDimGroups) {
        // Unlike the form above, this uses the groups it is given, so a caller can load them once
        // for all its areas.
        return filterGroups(permDimGroups, isrow ? multiAreaManager.getRowpartitionDims() : multiAreaManager.getColpartitionDims());
    }

    private static List<PermDimGroup> filterGroups(List<PermDimGroup> groups, Collection<String> dims) {
        List<PermDimGroup> result = new ArrayList<>();
        // Null groups or null dims give a new empty list, not null.
        if (groups == null || dims == null) {
            return result;
        }
        for (PermDimGroup group : groups) {
            // A group with no dimension numbers never matches.
            if (group.getDimNums() != null && intersects(group.getDimNums(), dims)) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * True when the two share any element; for example {Entity, Account} against [Account] is
     * true. Each contains call scans b when b is a list.
     */
    private static boolean intersects(Collection<String> a, Collection<String> b) {
        for (String s : a) {
            if (b.contains(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The groups the page alone decides: they involve a page-view dimension and no row or column
     * dimension (groups with an axis dimension are checked per row or column).
     */
    public static List<PermDimGroup> getPageViewPermGroup(IEbSpreadManager ebSpreadManager) {
        List<PermDimGroup> groups = getPermDimGroupsWithData(ebSpreadManager.getModelobj().getId(), ebSpreadManager.getDatasetid());
        Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
        List<PermDimGroup> result = new ArrayList<>();
        // With no page-view dims the result is empty even when groups exist; the groups are still
        // loaded first.
        if (pageViewDims == null || pageViewDims.isEmpty()) {
            return result;
        }
        List<String> axisDims = new ArrayList<>();
        if (ebSpreadManager.getRowpartitionDims() != null) {
            axisDims.addAll(ebSpreadManager.getRowpartitionDims());
        }
        if (ebSpreadManager.getColpartitionDims() != null) {
            axisDims.addAll(ebSpreadManager.getColpartitionDims());
        }
        for (PermDimGroup group : groups) {
            Set<String> dimNums = group.getDimNums();
            // For example, group {Entity, Period} with page {Entity} and row dims [Period] is left
            // out, because its Period members are checked per row.
            if (dimNums != null && intersects(dimNums, pageViewDims.keySet()) && !intersects(dimNums, axisDims)) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * Page-view dimension number -> its member in the model cache; dimensions without a member
     * or whose member is not found are left out.
     */
    public static Map<String, Member> getPageViewDimMemIds(IEbSpreadManager ebSpreadManager) {
        // Starts with room for 16 entries.
        Map<String, Member> result = new HashMap<>(16);
        Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
        IModelCacheHelper modelCacheHelper = ebSpreadManager.getModelCacheHelper();
        if (pageViewDims == null || modelCacheHelper == null) {
            return result;
        }
        for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
            // Entries with a null key, a null member or a null member number are skipped.
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().getNumber() == null) {
                continue;
            }
            Member member = modelCacheHelper.getMember(entry.getKey(), entry.getValue().getNumber());
            if (member != null) {
                result.put(entry.getKey(), member);
            }
        }
        return result;
    }

    /**
     * Puts, for each axis dimension in dimNumSet, the line's member of that dimension into the
     * member group (replacing what is there). Members are looked up in the dimension's view when
     * the report has one.
     */
    public static void putInMemberGroup(IModelCacheHelper modelCacheHelper, Map<String, Long> dimensionViews, List<String> axisDims,
                                        List<CellDimMember> cellDimMembers, Set<String> dimNumSet, Map<String, MemberItem> memberGroup) {
        // With null dims or members, the member group is left unchanged.
        if (axisDims == null || cellDimMembers == null) {
            return;
        }
        // i walks axisDims and moves only past non-property members, since a property member
        // follows its dimension's member and has no dimension slot of its own. Example: dims [A,
        // B], members [a1, prop, b1] gives a1 to A and b1 to B.
        int i = 0;
        for (CellDimMember cellDimMember : cellDimMembers) {
            if (cellDimMember != null && cellDimMember.isProperty()) {
                continue;
            }
            // Members beyond the last dimension are ignored.
            if (i >= axisDims.size()) {
                break;
            }
            String dimNumber = axisDims.get(i++);
            // A null member, or a dimension outside dimNumSet, still uses up its slot, because i
            // has already moved on.
            if (cellDimMember == null || !dimNumSet.contains(dimNumber)) {
                continue;
            }
            Long viewId = dimensionViews == null ? null : dimensionViews.get(dimNumber);
            Member member = null;
            // The lookup in the dimension's view comes first; the plain lookup is the fallback
            // when there is no view or the member is not found in it.
            if (viewId != null) {
                member = modelCacheHelper.getMember(dimNumber, viewId, cellDimMember.getDimMemberNumber());
            }
            if (member == null) {
                member = modelCacheHelper.getMember(dimNumber, cellDimMember.getDimMemberNumber());
            }
            if (member != null) {
                // put replaces any member already in the group for that dimension.
                memberGroup.put(dimNumber, new MemberItem(true, member.getId(), member.getNumber()));
            }
        }
    }
}
