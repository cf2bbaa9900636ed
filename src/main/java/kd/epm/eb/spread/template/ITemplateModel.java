/*
 * Read access to a report template: its model, head data, partition and area settings, filter
 * dimensions and dimension views.
 */
package kd.epm.eb.spread.template;

import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.partition.IPartitionSetting;

public interface ITemplateModel {

    Long getModelId();

    TemplateBaseInfo getTemplateBaseInfo();

    IPartitionSetting getPartitionSetting();

    List<IMultiAreaSetting> getAreaRanges();

    List<String> getFilterDims();

    Map<String, Long> getDimemsionViews();
}
