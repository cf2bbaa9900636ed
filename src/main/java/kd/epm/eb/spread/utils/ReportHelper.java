/*
 * Reads dimension-relation setup for the model that a report process belongs to. Each relation
 * lookup loads the eb_reportprocess row by id, takes its model, and queries the entity's rows for
 * that model. A missing process gives no rows and so an empty map. getDimRelationMap splits
 * comma-separated related dimensions into lists without duplicates. getDimMemRelationMap groups
 * member pairs by target dimension and target member. isRptSchemeClosed reads a flag from the same
 * process row.
 */
package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.utils.IDUtils;

public class ReportHelper {
    private static final String REPORT_PROCESS = "eb_reportprocess";

    private ReportHelper() {
    }

    /** Target dimension -> the dimensions that control its members, for the process's model. */
    public static Map<String, List<String>> getDimRelationMap(IFormView view, Long reportProcessId) {
        Map<String, List<String>> result = new HashMap<>(16);
        for (DynamicObject row : queryByModel("eb_dimrelation", "dimension,relateddims", reportProcessId)) {
            // The entry is created before the null check, so a dimension whose relateddims is null
            // still maps to an empty list.
            List<String> related = result.computeIfAbsent(row.getString("dimension"), k -> new ArrayList<>());
            String text = row.getString("relateddims");
            if (text == null) {
                continue;
            }
            // Blank pieces are skipped, and repeats within a row or across rows of one dimension
            // are kept once. For example, "Entity, ,Entity" gives [Entity].
            for (String dim : text.split(",")) {
                if (!dim.trim().isEmpty() && !related.contains(dim.trim())) {
                    related.add(dim.trim());
                }
            }
        }
        return result;
    }

    /** Target dimension -> (target member -> the related members it may be combined with). */
    public static Map<String, Map<RelationMember, Set<RelationMember>>> getDimMemRelationMap(IFormView view, Long reportProcessId) {
        Map<String, Map<RelationMember, Set<RelationMember>>> result = new HashMap<>(16);
        for (DynamicObject row : queryByModel("eb_dimmemrelation", "dimension,member,relateddim,relatedmember", reportProcessId)) {
            String dim = row.getString("dimension");
            // Each row adds one related member to the set of its target member. Two rows for
            // Revenue (Entity/OrgA, Version/V1) give Revenue -> {Entity/OrgA, Version/V1}.
            result.computeIfAbsent(dim, k -> new HashMap<>(16))
                    .computeIfAbsent(new RelationMember(dim, row.getString("member")), k -> new HashSet<>(16))
                    .add(new RelationMember(row.getString("relateddim"), row.getString("relatedmember")));
        }
        return result;
    }

    public static boolean isRptSchemeClosed(Long processId) {
        DynamicObject process = loadProcess(processId);
        // An id that IDUtils.isNull rejects, or a process that is not found, reads as not closed.
        return process != null && process.getBoolean("rptschemeclosed");
    }

    private static DynamicObject loadProcess(Long processId) {
        return IDUtils.isNull(processId) ? null
                : BusinessDataServiceHelper.loadSingle(processId, REPORT_PROCESS, "id,model,rptschemeclosed");
    }

    // The rows of the entity that belong to the process's model; none without a process.
    private static List<DynamicObject> queryByModel(String entity, String fields, Long processId) {
        DynamicObject process = loadProcess(processId);
        if (process == null) {
            return new ArrayList<>(0);
        }
        Long modelId = IDUtils.toLong(process.get("model"));
        // "model" is put before the caller's fields so that it is selected along with the fields
        // the filter matches on.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "model," + fields,
                new QFilter[]{new QFilter("model", "=", modelId)});
        return rows;
    }
}
