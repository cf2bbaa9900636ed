/*
 * Carries a template's model id, base info, row and column partitions, area ranges, filter
 * dimension numbers and dimension views in one serializable object. The model serves as its own
 * IPartitionSetting, so the partition lists exist only here. The lists and the view map start
 * empty, not null. Each setter stores the given reference as is, so passing null makes the
 * matching getter return null.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateBaseInfo;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;

/**
 * A report template: its head data, the partitions of a dynamic template or the area settings of
 * a fixed one, the filter dimensions and the dimension views. It holds its own partition setting.
 */
public class TemplateModel implements ITemplateModel, IPartitionSetting, Serializable {

    /**
     * A fixed serialVersionUID keeps serialized templates readable as long as the field set is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    private Long modelId;
    private TemplateBaseInfo templateBaseInfo;
    private List<RowColPartition> rowPartition = new ArrayList<>();
    private List<RowColPartition> colPartition = new ArrayList<>();
    private List<IMultiAreaSetting> areaRanges = new ArrayList<>();
    private List<String> filterDims = new ArrayList<>();
    /**
     * Dimension number to view id; DimensionViewServiceHelper.getViewId also looks up keys of the
     * form number_areaIndex in a map of this shape.
     */
    private Map<String, Long> dimemsionViews = new HashMap<>();

    @Override
    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public TemplateBaseInfo getTemplateBaseInfo() {
        return templateBaseInfo;
    }

    public void setTemplateBaseInfo(TemplateBaseInfo templateBaseInfo) {
        this.templateBaseInfo = templateBaseInfo;
    }

    @Override
    public IPartitionSetting getPartitionSetting() {
        // Returning this means partition reads through the setting and through the model reach the
        // same lists.
        return this;
    }

    @Override
    public List<RowColPartition> getRowPartition() {
        // The live list is returned, not a copy, so edits by callers change the model itself.
        return rowPartition;
    }

    public void setRowPartition(List<RowColPartition> rowPartition) {
        this.rowPartition = rowPartition;
    }

    @Override
    public List<RowColPartition> getColPartition() {
        return colPartition;
    }

    public void setColPartition(List<RowColPartition> colPartition) {
        this.colPartition = colPartition;
    }

    @Override
    public List<IMultiAreaSetting> getAreaRanges() {
        return areaRanges;
    }

    public void setAreaRanges(List<IMultiAreaSetting> areaRanges) {
        this.areaRanges = areaRanges;
    }

    @Override
    public List<String> getFilterDims() {
        return filterDims;
    }

    public void setFilterDims(List<String> filterDims) {
        this.filterDims = filterDims;
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    public void setDimemsionViews(Map<String, Long> dimemsionViews) {
        this.dimemsionViews = dimemsionViews;
    }
}
