package kd.epm.eb.common.utils;

import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

public class DimensionViewServiceHelper {
    private DimensionViewServiceHelper() {
    }

    /** The view of the dimension: the area's own ("dim_areaIndex") first, then the dimension's. */
    public static Long getViewId(Map<String, Long> dimensionViews, String dimNumber, String areaIndex) {
        if (dimensionViews == null || dimNumber == null) {
            return null;
        }
        // For dimension Entity and area 2, "Entity_2" is looked up first, then "Entity"; an empty
        // area skips the area key.
        Long viewId = StringUtils.isEmpty(areaIndex) ? null : dimensionViews.get(dimNumber + "_" + areaIndex);
        return viewId != null ? viewId : dimensionViews.get(dimNumber);
    }

    /** The member's leaf state in its view when a view applies and holds it; else isLeaf. */
    public static boolean isLeaf(IModelCacheHelper modelCache, Map<String, Long> dimensionViews, boolean isLeaf,
                                 String dimNumber, String memberNumber, String areaIndex) {
        Long viewId = getViewId(dimensionViews, dimNumber, areaIndex);
        // Without a cache or a view (null or 0), the caller's flag stands.
        if (modelCache == null || IDUtils.isNull(viewId)) {
            return isLeaf;
        }
        Member member = modelCache.getMember(dimNumber, viewId, memberNumber);
        // A member missing from the view also keeps the caller's flag.
        return member == null ? isLeaf : member.isLeaf();
    }
}
