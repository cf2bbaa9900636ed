/*
 * Serializable bean carrying one dimension filter condition; every field is text except the prop
 * flag, and callers fill it through the setters or the four-field constructor.
 */
package kd.epm.eb.common.dao.formula;

import java.io.Serializable;

/**
 * A filter condition on a dimension: a member with a range (RangeEnum value as text), or a
 * property value (prop = true, id = the property value id).
 */
public class MemberCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private String longNumber;
    /**
     * Example: "30" selects the member and its children; a reader must parse the text before
     * comparing it with RangeEnum values.
     */
    private String range;
    private String id;
    private String viewId;
    private boolean prop;

    /**
     * Leaves every text field null and prop false; all fields are then set through the setters.
     */
    public MemberCondition() {
    }

    /**
     * Builds a member condition; id and viewId stay null and prop stays false, so it is never a
     * property condition.
     */
    public MemberCondition(String number, String name, String longNumber, String range) {
        this.number = number;
        this.name = name;
        this.longNumber = longNumber;
        this.range = range;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public boolean isProp() {
        return prop;
    }

    public void setProp(boolean prop) {
        this.prop = prop;
    }
}
