package kd.epm.eb.common.bgmddatalock;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;

public class BgmdDataLockUtils {
    private BgmdDataLockUtils() {
    }

    /** The dimensions a data lock is set on, with their slot in the member arrays. */
    public static Map<String, Integer> getControlDimNumberMap() {
        // Insertion order is the slot order. BgmdDataLockCache.FIELDS and every member array must
        // follow it.
        Map<String, Integer> map = new LinkedHashMap<>(8);
        map.put(SysDimensionEnum.Entity.getNumber(), 0);
        map.put(SysDimensionEnum.BudgetPeriod.getNumber(), 1);
        map.put(SysDimensionEnum.Version.getNumber(), 2);
        map.put(SysDimensionEnum.DataType.getNumber(), 3);
        map.put(SysDimensionEnum.Account.getNumber(), 4);
        return map;
    }
}
