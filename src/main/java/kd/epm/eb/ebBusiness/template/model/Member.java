package kd.epm.eb.ebBusiness.template.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;

/**
 * A member as a template refers to it, with the range (scope) taken from it.
 */
public class Member implements IDimensionMember, IMetricDimMmeber, Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String dataEntityNumber;
    /**
     * The dimension is kept by reference and is serialized with the member.
     */
    private Dimension dimension;
    // RangeEnum value; by default the member itself
    private int scope = 10;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setDataEntityNumber(String dataEntityNumber) {
        this.dataEntityNumber = dataEntityNumber;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public int getScope() {
        return scope;
    }

    /**
     * There is no range check; any int is stored.
     */
    public void setScope(int scope) {
        this.scope = scope;
    }

    /**
     * Reads id, number and name from the member's row.
     */
    public void loadSimpleDynamicObject(DynamicObject dyna) {
        // Only id, number and name are read. Scope, dimension and entity number keep their values.
        this.id = dyna.getLong("id");
        this.number = dyna.getString("number");
        this.name = dyna.getString("name");
    }
}
