/*
 * States paired with a code; AdjustUtil.getStateFilter matches the state column against it.
 */
package kd.epm.eb.common.enums;

public enum StateEnum {
    USING("1");

    private final String code;

    StateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
