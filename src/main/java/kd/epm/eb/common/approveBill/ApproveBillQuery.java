package kd.epm.eb.common.approveBill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

public class ApproveBillQuery {
    /**
     * True when an approve bill of the report process is submitted (B) or audited (C). An empty
     * app id does not narrow the search.
     */
    public boolean getIsLock(String reportProcessId, Long modelId, String appId) {
        // If the id does not convert to a process id, nothing counts as locked and no query runs.
        Long processId = IDUtils.toLong(reportProcessId);
        if (IDUtils.isNull(processId)) {
            return false;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("reportprocess", "=", processId));
        filters.add(new QFilter("billstatus", "in", Arrays.asList("B", "C")));
        if (StringUtils.isNotEmpty(appId)) {
            filters.add(new QFilter("appid", "=", appId));
        }
        // Only whether any row exists matters; the selected fields are never read.
        return !QueryServiceHelper.query("eb_approvebill", "id,billstatus", filters.toArray(new QFilter[0])).isEmpty();
    }
}
