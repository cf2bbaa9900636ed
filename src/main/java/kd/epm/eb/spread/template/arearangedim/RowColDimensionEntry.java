/*
 * Serializable pairing of one dimension with the members chosen for it on a row or column
 * partition; both are fixed by the constructor and there are no setters.
 */
package kd.epm.eb.spread.template.arearangedim;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class RowColDimensionEntry implements IRowColDimensionEntry, Serializable {

    private static final long serialVersionUID = 1L;

    private IDimension dimension;
    /**
     * The empty list is always replaced by the constructor's argument, which may be null.
     */
    private List<IDimensionMember> members = new ArrayList<>();

    public RowColDimensionEntry(IDimension dimension, List<IDimensionMember> members) {
        this.dimension = dimension;
        this.members = members;
    }

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public List<IDimensionMember> getMembers() {
        return members;
    }
}
