/*
 * System dimensions whose number is the constant's own name.
 */
package kd.epm.eb.common.enums;

import java.util.Locale;

public enum SysDimensionEnum {
    Entity, Account, BudgetPeriod, Version, AuditTrail, Currency, DataType, ChangeType, Metric;

    public String getNumber() {
        return name();
    }

    public String getMemberTreemodel() {
        // BudgetPeriod gives epm_budgetperiodmembertree; Locale.ENGLISH keeps the lowercasing
        // independent of the server locale.
        return "epm_" + getNumber().toLowerCase(Locale.ENGLISH) + "membertree";
    }
}
