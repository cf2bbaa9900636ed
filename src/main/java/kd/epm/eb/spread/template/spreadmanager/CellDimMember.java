package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;

/**
 * The member a header cell puts on its row or column. A property member (isProperty) shows a
 * property of the dimension member before it and has no dimension of its own on the axis.
 */
public class CellDimMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private String dimMemberNumber;
    /**
     * By default a leaf member that is not a property; callers set either flag otherwise.
     */
    private boolean isleaf = true;
    /**
     * EbSpreadManager.toDimMap skips property members, so they take no slot in the axis dimension
     * list.
     */
    private boolean property = false;
    private String partition;

    /**
     * Dimension and member numbers are fixed; only the flags and the partition change later.
     */
    public CellDimMember(String dimNumber, String dimMemberNumber) {
        this.dimNumber = dimNumber;
        this.dimMemberNumber = dimMemberNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getDimMemberNumber() {
        return dimMemberNumber;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    public boolean isProperty() {
        return property;
    }

    public void setProperty(boolean property) {
        this.property = property;
    }

    /**
     * The partition (area index) whose dimension view applies to this member; null for the
     * report's own views.
     */
    public String getPartition() {
        return partition;
    }

    public void setPartition(String partition) {
        this.partition = partition;
    }
}
