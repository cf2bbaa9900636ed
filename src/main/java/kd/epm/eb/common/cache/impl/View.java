package kd.epm.eb.common.cache.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * A view of a dimension: its own hierarchy over the dimension's members.
 */
public class View extends BaseCache {
    /** Preset dimensions without views: all but Entity and ChangeType (ReportDimFilterUtils.getPkId). */
    public static final Set<String> NoViewDimNums = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            SysDimensionEnum.Account.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.Version.getNumber(), SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.Metric.getNumber())));

    /**
     * Number to the view's own copy of a member. It holds only the members listed in
     * eb_viewmember.
     */
    private final Map<String, Member> members = new LinkedHashMap<>();

    public View(Long id, String number, String name) {
        super(id, number, name);
    }

    Map<String, Member> getMembers() {
        return members;
    }
}
