package kd.epm.eb.spread.template.arearangedim;

import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * One dimension placed on a row or column partition, with the members chosen for it.
 */
public interface IRowColDimensionEntry {

    IDimension getDimension();

    /**
     * The members chosen for the dimension, each carrying its own scope.
     */
    List<IDimensionMember> getMembers();
}
