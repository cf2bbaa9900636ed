/*
 * Serializable holder of one partition's dimension entries and metric members, each kept as a list
 * that can be read live or replaced whole.
 */
package kd.epm.eb.spread.template.partition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;

/**
 * One row or column partition: the dimensions placed on it with their members, and the metric
 * members it shows.
 */
public class RowColPartition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both lists start empty, so the getters return non-null until a setter stores null; the
     * getters return these lists themselves, so callers that add to them change the partition.
     */
    private List<IRowColDimensionEntry> rowColDimensionEntries = new ArrayList<>();
    private List<IMetricDimMmeber> metricDimMmebers = new ArrayList<>();

    public List<IRowColDimensionEntry> getRowColDimensionEntries() {
        return rowColDimensionEntries;
    }

    public void setRowColDimensionEntries(List<IRowColDimensionEntry> rowColDimensionEntries) {
        this.rowColDimensionEntries = rowColDimensionEntries;
    }

    public List<IMetricDimMmeber> getMetricDimMmebers() {
        return metricDimMmebers;
    }

    public void setMetricDimMmebers(List<IMetricDimMmeber> metricDimMmebers) {
        this.metricDimMmebers = metricDimMmebers;
    }
}
