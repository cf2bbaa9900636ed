package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Report variables: a template member number "$X" stands for the member variable X holds for
 * that dimension in the report process.
 */
public class ReportVar {
    private static final String VAR_PREFIX = "$";

    public static class VarException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public VarException(String message) {
            super(message);
        }
    }

    /**
     * Static helpers only; not instantiated.
     */
    public static class ReportVarUtil {
        private ReportVarUtil() {
        }

        /**
         * Variable number -> (dimension number -> member number) from the eb_reportvar rows of the
         * model and process, narrowed to the variable base when one is given. The process type
         * does not narrow the rows (processes of every type share the entity).
         */
        public static Map<String, Map<String, String>> getVarValues(String processType, Long modelId, Long processId, Long varBase) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("model", "=", modelId));
            filters.add(new QFilter("process", "=", processId));
            // The variable base narrows the rows only when given.
            if (IDUtils.isNotNull(varBase)) {
                filters.add(new QFilter("varbase", "=", varBase));
            }
            Map<String, Map<String, String>> values = new HashMap<>(16);
            for (DynamicObject row : QueryServiceHelper.query("eb_reportvar", "model,varbase,process,number,dimension,member",
                    filters.toArray(new QFilter[0]))) {
                // Rows of one variable number share a map. A later row for the same dimension
                // overwrites an earlier one.
                values.computeIfAbsent(row.getString("number"), k -> new HashMap<>(8))
                        .put(row.getString("dimension"), row.getString("member"));
            }
            return values;
        }

        /** The member a "$X" number stands for; other numbers are returned as they are. */
        public static String getRealDimByVar(Long modelId, String memberNumber, String dimNumber,
                                             Map<String, Map<String, String>> varValues) {
            // Null and numbers without the prefix pass through unchanged.
            if (memberNumber == null || !memberNumber.startsWith(VAR_PREFIX)) {
                return memberNumber;
            }
            // For example, "$Cur" looks up variable "Cur".
            String var = memberNumber.substring(VAR_PREFIX.length());
            Map<String, String> members = varValues == null ? null : varValues.get(var);
            String member = members == null ? null : members.get(dimNumber);
            // A missing variable, a missing dimension or an empty member throws rather than
            // returning the "$" number.
            if (member == null || member.isEmpty()) {
                throw new VarException(String.format("Report variable %s has no member of dimension %s.", var, dimNumber));
            }
            return member;
        }
    }
}
