package kd.epm.eb.common.permission.membPerm;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.pojo.PermDimGroup;

/**
 * Checks the write permission of member combinations on the dimensions of the permission groups.
 */
public class DimMemberPermChecker {
    private final List<PermDimGroup> groups;
    private final IMemberPermCache permCache;

    /**
     * groups must not be null, because hasAllPerm and inGroups read it without a check.
     */
    public DimMemberPermChecker(List<PermDimGroup> groups, IMemberPermCache permCache) {
        this.groups = groups;
        this.permCache = permCache;
    }

    /** True when no permission group is configured, so nothing is checked. */
    public boolean hasAllPerm() {
        return groups.isEmpty();
    }

    /** False when a member of a group dimension lacks write permission (see IMemberPermCache). */
    public boolean check(Map<String, MemberItem> memberGroup) {
        // A null map has nothing to check, so it passes.
        if (memberGroup == null) {
            return true;
        }
        for (Map.Entry<String, MemberItem> entry : memberGroup.entrySet()) {
            MemberItem item = entry.getValue();
            // Null items, excluded items and dimensions outside every group are skipped, so they
            // can never deny.
            if (item == null || !item.isInclude() || !inGroups(entry.getKey())) {
                continue;
            }
            if (!permCache.hasWritePerm(entry.getKey(), item.getNumber())) {
                return false;
            }
        }
        return true;
    }

    private boolean inGroups(String dimNumber) {
        for (PermDimGroup group : groups) {
            // A group whose dimension numbers are null matches no dimension.
            if (group.getDimNums() != null && group.getDimNums().contains(dimNumber)) {
                return true;
            }
        }
        return false;
    }
}
