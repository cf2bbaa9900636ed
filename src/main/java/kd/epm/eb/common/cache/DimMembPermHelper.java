package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.permission.MemberPermCache;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.IDUtils;

public class DimMembPermHelper {
    private DimMembPermHelper() {
    }

    /**
     * The members of the dimension holding the perm (READ: read or write). An uncontrolled
     * dimension, or check = false, gives an empty set, which callers read as "no restriction".
     * Permissions are kept per model, so the business model is not used.
     */
    public static Set<String> getPermMembNumbers(String dimNumber, Long modelId, Long bizModelId,
                                                 DimMembPermType permType, boolean check) {
        // Callers read an empty set as no restriction, so a skipped check returns an empty set,
        // not null.
        if (!check || IDUtils.isNull(modelId)) {
            return new HashSet<>(0);
        }
        // Only WRITE passes true; every other perm type, null included, passes false.
        return new MemberPermCache(modelId).getMemberNumbers(dimNumber, permType == DimMembPermType.WRITE);
    }

    /** The write checker of the model and dataset; null without a model. */
    public static DimMemberPermChecker getWritePermChecker(Long modelId, Long datasetId) {
        if (IDUtils.isNull(modelId)) {
            return null;
        }
        return new DimMemberPermChecker(getPermDimGroups(modelId, datasetId), new MemberPermCache(modelId));
    }

    /** The eb_permdimgroup rows of the model and dataset (all the model's rows when the dataset is not given). */
    public static List<PermDimGroup> getPermDimGroups(Long modelId, Long datasetId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", modelId));
        // Without a dataset only the model filters, so groups of every dataset are returned.
        if (IDUtils.isNotNull(datasetId)) {
            filters.add(new QFilter("dataset", "=", datasetId));
        }
        List<PermDimGroup> groups = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_permdimgroup", "id,model,dataset,dimnums",
                filters.toArray(new QFilter[0]))) {
            Set<String> dimNums = new LinkedHashSet<>();
            // dimnums is a comma list. Blanks and surrounding spaces are dropped and repeats kept
            // once, in order: " a, b,,a" gives [a, b].
            String text = row.getString("dimnums");
            if (text != null) {
                for (String dim : text.split(",")) {
                    if (!dim.trim().isEmpty()) {
                        dimNums.add(dim.trim());
                    }
                }
            }
            groups.add(new PermDimGroup(row.getLong("id"), dimNums));
        }
        return groups;
    }
}
