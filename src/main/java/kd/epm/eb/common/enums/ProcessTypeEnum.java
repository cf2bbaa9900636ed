/*
 * Process types, each tied to the lowercase number text that getNumber returns.
 */
package kd.epm.eb.common.enums;

public enum ProcessTypeEnum {
    REPORT("report");

    private final String number;

    ProcessTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
