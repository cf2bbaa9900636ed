/*
 * Serializable setting of one fixed-template area: the A1 range string it covers and the floating
 * parts inside it, each a FloatInfo wrapping the RowColPartition whose members may float there.
 * The no-argument constructors and setters let either class be built empty and filled later.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.partition.RowColPartition;

public class MultiAreaSetting implements IMultiAreaSetting, Serializable {

    private static final long serialVersionUID = 1L;

    private String areaRange;
    /**
     * Starts as an empty list, so getFloatInfos is non-null until setFloatInfos passes null; the
     * getter hands out this live list, so adding to it changes the setting.
     */
    private List<FloatInfo> floatInfos = new ArrayList<>();

    public MultiAreaSetting() {
    }

    public MultiAreaSetting(String areaRange) {
        this.areaRange = areaRange;
    }

    @Override
    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    @Override
    public List<FloatInfo> getFloatInfos() {
        return floatInfos;
    }

    public void setFloatInfos(List<FloatInfo> floatInfos) {
        this.floatInfos = floatInfos;
    }

    /**
     * A floating part of the area: the partition whose members may be floated into it.
     */
    public static class FloatInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private RowColPartition partition;

        public FloatInfo() {
        }

        public FloatInfo(RowColPartition partition) {
            this.partition = partition;
        }

        public RowColPartition getPartition() {
            return partition;
        }

        public void setPartition(RowColPartition partition) {
            this.partition = partition;
        }
    }
}
