/*
 * Carries one cell edit to a listener: the old value, the new value, the value to post, the cell
 * and, for fixed areas, the area position. The listener answers through three mutable fields
 * (cancel, a replacement value, clear to null). These start as false, null and false.
 */
package kd.epm.eb.spread.command.event;

import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * A cell edit handed to the plug-in before it is stored: the listener may cancel it, replace the
 * value or clear it.
 */
public class CellValueEvent {
    private final Object oldValue;
    private final Object newValue;
    /**
     * Can differ from newValue only through the five-argument constructor.
     */
    private final Object postValue;
    private final ECell cell;
    private final AreaInfo areaInfo;
    private boolean cancel;
    private Object resetValue;
    private boolean setValueNull;

    public CellValueEvent(Object oldValue, Object newValue, ECell cell) {
        // With this form the posted value is the new value itself and there is no area info.
        this(oldValue, newValue, newValue, cell, null);
    }

    public CellValueEvent(Object oldValue, Object newValue, Object postValue, ECell cell, AreaInfo areaInfo) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.postValue = postValue;
        this.cell = cell;
        this.areaInfo = areaInfo;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public Object getPostValue() {
        return postValue;
    }

    public ECell getCell() {
        return cell;
    }

    public AreaInfo getAreaInfo() {
        return areaInfo;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public Object getResetValue() {
        return resetValue;
    }

    public void setResetValue(Object resetValue) {
        this.resetValue = resetValue;
    }

    public boolean isSetValueNull() {
        return setValueNull;
    }

    public void setSetValueNull(boolean setValueNull) {
        this.setValueNull = setValueNull;
    }
}
