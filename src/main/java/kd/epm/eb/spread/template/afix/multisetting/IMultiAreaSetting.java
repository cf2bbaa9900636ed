package kd.epm.eb.spread.template.afix.multisetting;

import java.util.List;

/**
 * The setting of one area of a fixed template.
 */
public interface IMultiAreaSetting {

    /**
     * The area range in A1 style, e.g. "B2:F10"; it starts with the area's index.
     */
    String getAreaRange();

    /**
     * Each entry names a partition whose members may float into this area.
     */
    List<MultiAreaSetting.FloatInfo> getFloatInfos();
}
