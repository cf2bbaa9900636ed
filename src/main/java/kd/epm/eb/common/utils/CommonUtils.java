package kd.epm.eb.common.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonUtils {
    private CommonUtils() {
    }

    /**
     * True when an eb_businessmodel row has this id or belongs to this model (the caller passes a
     * model id).
     */
    public static boolean hasBusinessModel(Long id) {
        // Null and 0 both mean no id.
        if (IDUtils.isNull(id)) {
            return false;
        }
        // A row whose model is this id is checked first; otherwise the id is tried as the row's
        // own id.
        if (!QueryServiceHelper.query("eb_businessmodel", "id", new QFilter[]{new QFilter("model", "=", id)}).isEmpty()) {
            return true;
        }
        return BusinessDataServiceHelper.loadSingle(id, "eb_businessmodel", "id") != null;
    }
}
