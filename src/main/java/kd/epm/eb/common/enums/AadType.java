/*
 * Adjustment types, each tied to a code string that getNumber returns.
 */
package kd.epm.eb.common.enums;

public enum AadType {
    ADJUST("1");

    private final String number;

    AadType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
