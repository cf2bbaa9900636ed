package kd.epm.eb.common.bgmddatalock;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * The eb_bgmddatalock rows of a model and business model. A row matches when each non-empty
 * member field equals the member in that field's slot.
 */
public class BgmdDataLockCache implements IBgmdDataLockCache {
    // field names in slot order (BgmdDataLockUtils.getControlDimNumberMap)
    private static final String[] FIELDS = {"entity", "budgetperiod", "version", "datatype", "account"};

    /**
     * One entry per lock row, holding the member numbers in FIELDS order. An empty entry matches
     * any member.
     */
    private final List<String[]> locks = new ArrayList<>();

    /**
     * The rows are read once, here. Later lookups only scan the list.
     */
    public BgmdDataLockCache(Long modelId, Long bizModelId) {
        for (DynamicObject row : QueryServiceHelper.query("eb_bgmddatalock",
                "model,bizmodel,entity,budgetperiod,version,datatype,account",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            // a row without a business model, or a call without one, is not narrowed by it
            Long rowBizModel = IDUtils.toLong(row.get("bizmodel"));
            if (IDUtils.isNotNull(rowBizModel) && IDUtils.isNotNull(bizModelId) && !rowBizModel.equals(bizModelId)) {
                continue;
            }
            String[] lock = new String[FIELDS.length];
            for (int i = 0; i < FIELDS.length; i++) {
                lock[i] = row.getString(FIELDS[i]);
            }
            locks.add(lock);
        }
    }

    @Override
    public boolean isDataLock(String[] members) {
        return anyMatch(members, FIELDS.length);
    }

    @Override
    public boolean checkUnLockByHeadDimension(String[] members) {
        // Only slots 0-3 are compared, so the account never matters here. A row that sets only an
        // account matches every head, so this gives false.
        return !anyMatch(members, 4);
    }

    /**
     * True when some row matches in its first slots. A slot matches when the row's field is empty
     * or equal to the member. Example: row (E1, "", "", "", "") matches any members with E1 in
     * slot 0. With no rows the result is false.
     */
    private boolean anyMatch(String[] members, int slots) {
        for (String[] lock : locks) {
            boolean match = true;
            for (int i = 0; i < slots && match; i++) {
                // A null or short members array gives null for the slot, and only an empty lock
                // field matches null.
                String member = members != null && i < members.length ? members[i] : null;
                match = StringUtils.isEmpty(lock[i]) || lock[i].equals(member);
            }
            if (match) {
                return true;
            }
        }
        return false;
    }
}
