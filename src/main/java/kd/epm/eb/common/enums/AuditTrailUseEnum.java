/*
 * Two constants, each tied to a fixed string code that getCode returns.
 */
package kd.epm.eb.common.enums;

public enum AuditTrailUseEnum {
    AUTO_OFFSET("30"), DECOMPOSE("40");

    private final String code;

    AuditTrailUseEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
