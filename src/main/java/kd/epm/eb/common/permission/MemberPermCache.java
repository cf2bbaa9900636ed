/*
 * Loads every eb_memberperm row of one model once, in the constructor, and answers all later
 * permission questions from memory without further queries. Rows are grouped by dimension, then
 * member, then a set of perm strings, so duplicate rows collapse into one entry. hasWritePerm
 * passes any member of a dimension that has no rows. isOnlyReadperm and getMemberNumbers look only
 * at the rows held.
 */
package kd.epm.eb.common.permission;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The member permissions of a model (eb_memberperm rows). A dimension with no rows is not
 * controlled.
 */
public class MemberPermCache implements IMemberPermCache {
    private static final String READ = "read";
    private static final String WRITE = "write";

    // dimension number -> member number -> perms
    private final Map<String, Map<String, Set<String>>> perms = new HashMap<>();

    public MemberPermCache(Long modelId) {
        for (DynamicObject row : QueryServiceHelper.query("eb_memberperm", "model,dimension,member,perm",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            // computeIfAbsent creates the nested map and set the first time a dimension or member
            // is seen, so a member with both a read row and a write row ends up with {read,
            // write}.
            perms.computeIfAbsent(row.getString("dimension"), k -> new HashMap<>())
                    .computeIfAbsent(row.getString("member"), k -> new HashSet<>()).add(row.getString("perm"));
        }
    }

    private boolean isControlled(String dimNumber) {
        return perms.containsKey(dimNumber);
    }

    /** The members of the dimension holding the perm (READ also counts members with write). */
    public Set<String> getMemberNumbers(String dimNumber, boolean write) {
        Set<String> result = new HashSet<>();
        for (Map.Entry<String, Set<String>> entry : perms.getOrDefault(dimNumber, Collections.emptyMap()).entrySet()) {
            // && binds tighter than ||, so members with write always qualify and read-only members
            // qualify only when write is false.
            if (entry.getValue().contains(WRITE) || !write && entry.getValue().contains(READ)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    private Set<String> getPerms(String dimNumber, String memberNumber) {
        // Unknown dimensions and members yield an empty set, so isOnlyReadperm is false for them
        // and hasWritePerm's contains check is false.
        return perms.getOrDefault(dimNumber, Collections.emptyMap()).getOrDefault(memberNumber, Collections.emptySet());
    }

    @Override
    public boolean isOnlyReadperm(String dimNumber, String memberNumber) {
        Set<String> memberPerms = getPerms(dimNumber, memberNumber);
        // A member holding both perms counts as writable, not read-only.
        return memberPerms.contains(READ) && !memberPerms.contains(WRITE);
    }

    @Override
    public boolean hasWritePerm(String dimNumber, String memberNumber) {
        // The uncontrolled test comes first, so a dimension without rows never reaches the member
        // lookup.
        return !isControlled(dimNumber) || getPerms(dimNumber, memberNumber).contains(WRITE);
    }
}
