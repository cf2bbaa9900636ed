package kd.epm.eb.spread.template.partition;

import java.util.List;

/**
 * The row and column partitions of a dynamic template.
 */
public interface IPartitionSetting {

    /**
     * Each partition carries its own dimensions and metric members.
     */
    List<RowColPartition> getRowPartition();

    List<RowColPartition> getColPartition();
}
