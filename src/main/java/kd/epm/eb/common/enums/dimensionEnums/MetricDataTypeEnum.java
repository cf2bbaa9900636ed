/*
 * Metric data types, each tied to an index string, "1" to "4" in declaration order.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum MetricDataTypeEnum {
    CURRENCY("1"), NUMBER("2"), TEXT("3"), DATE("4");

    private final String index;

    MetricDataTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
