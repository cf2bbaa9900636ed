package kd.epm.eb.common.ebcommon.common.enums;

public enum RangeEnum {
    // the member / its children / the member and its children / all descendants /
    // the member and all descendants / its leaf descendants
    VALUE_10(10), VALUE_20(20), VALUE_30(30), VALUE_40(40), VALUE_50(50), VALUE_60(60);

    /**
     * ModelCacheHelper compares ranges by this int, and MemberCondition holds it as text.
     */
    private final int value;

    RangeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
