package kd.epm.eb.common.permission.pojo;

import java.util.Set;

/**
 * One eb_permdimgroup row: the dimensions whose members' write permission is checked together.
 */
public class PermDimGroup {
    private final Long id;
    private final Set<String> dimNums;

    /**
     * The set is kept as given, not copied. A null set makes the group match no dimension.
     */
    public PermDimGroup(Long id, Set<String> dimNums) {
        this.id = id;
        this.dimNums = dimNums;
    }

    public Long getId() {
        return id;
    }

    public Set<String> getDimNums() {
        return dimNums;
    }
}
