package kd.epm.eb.common.cache.propertycache.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * The member property values of a model (eb_memberprop rows).
 */
public class MemberPropCache {
    // dimension number -> property value id -> member numbers
    private final Map<String, Map<Long, Set<String>>> members = new HashMap<>();

    /**
     * All the model's rows are read in one query, here.
     */
    public MemberPropCache(Long modelId) {
        for (DynamicObject row : QueryServiceHelper.query("eb_memberprop", "model,dimension,member,propvalue",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            members.computeIfAbsent(row.getString("dimension"), k -> new HashMap<>())
                    .computeIfAbsent(IDUtils.toLong(row.get("propvalue")), k -> new HashSet<>()).add(row.getString("member"));
        }
    }

    /** The numbers of the dimension's members that have this property value. */
    public Set<String> getRefMemberNums(String dimNumber, Long propValueId) {
        Map<Long, Set<String>> byValue = members.get(dimNumber);
        Set<String> result = byValue == null ? null : byValue.get(propValueId);
        // Returns a copy, so callers may change it. An unknown dimension or value gives an empty
        // set, never null.
        return result == null ? new HashSet<>(0) : new HashSet<>(result);
    }
}
