package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.StringUtils;

public class DimensionRelationUtils {
    private DimensionRelationUtils() {
    }

    /**
     * True when the combination keeps every configured relation (callers read true as "relation
     * holds"): each target dimension in the map needs a relation row for its member, and each
     * related dimension in the map must hold one of that row's related members. Dimensions
     * absent from the map are not judged.
     *
     * @param memberMap         dimension number -> member number
     * @param dimRelationMap    target dimension -> related dimensions
     * @param relationMemberMap target dimension -> (target member -> related members)
     */
    public static boolean isInvalidMemberMap(IModelCacheHelper modelCache, Map<String, String> memberMap,
                                             Map<String, List<String>> dimRelationMap,
                                             Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap) {
        // With nothing to check, the relation counts as holding.
        if (memberMap == null || dimRelationMap == null) {
            return true;
        }
        for (Map.Entry<String, List<String>> relation : dimRelationMap.entrySet()) {
            String target = relation.getKey();
            String member = memberMap.get(target);
            // A target dimension without a member in the map is not judged.
            if (StringUtils.isEmpty(member)) {
                continue;
            }
            Map<RelationMember, Set<RelationMember>> targetRelations = relationMemberMap == null ? null : relationMemberMap.get(target);
            Set<RelationMember> related = targetRelations == null ? null : targetRelations.get(new RelationMember(target, member));
            // A target member with no relation row fails, even when no related dimension is in the
            // map.
            if (related == null) {
                return false;
            }
            for (String relatedDim : relation.getValue()) {
                String relatedMember = memberMap.get(relatedDim);
                // Example: relation E1 -> {Account A1}, with the map {Entity: E1, Account: A1},
                // gives true; Account A2 gives false. A related dimension missing from the map is
                // skipped.
                if (StringUtils.isNotEmpty(relatedMember) && !related.contains(new RelationMember(relatedDim, relatedMember))) {
                    return false;
                }
            }
        }
        return true;
    }
}
