/*
 * Holds a dimension's id, number and name, the entity numbers used for the dimension and its
 * members, and a fieldmapped value. Only id, number and the member entity number can be read back.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.spread.template.dimension.IDimension;

/**
 * A dimension as a template refers to it: its row and the entity its members are kept in.
 */
public class Dimension implements IDimension, Serializable {

    /**
     * A fixed serialVersionUID keeps serialized copies readable as long as the field set is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String dataEntityNumber;
    private String memberEntityNumber;
    private String fieldmapped;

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

    public String getMemberEntityNumber() {
        return memberEntityNumber;
    }

    public void setMemberEntityNumber(String memberEntityNumber) {
        this.memberEntityNumber = memberEntityNumber;
    }

    public void setFieldmapped(String fieldmapped) {
        this.fieldmapped = fieldmapped;
    }

    /**
     * Reads id, number and name from the dimension's row.
     */
    public void loadSimpleDynamicObject(DynamicObject dyna) {
        // Only id, number and name come from the row; the two entity numbers and fieldmapped keep
        // whatever the setters stored.
        this.id = dyna.getLong("id");
        this.number = dyna.getString("number");
        this.name = dyna.getString("name");
    }
}
