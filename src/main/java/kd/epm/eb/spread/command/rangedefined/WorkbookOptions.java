/*
 * Holds serializable workbook display and clipboard options as wrapper-typed fields with plain
 * getters and setters, so an option left unset stays null, except the extend-paste flag, which
 * starts as false.
 */
package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

public class WorkbookOptions implements Serializable{
 
    private String grayAreaBackColor = null;//灰色区域颜色
    private Boolean allowCopyPasteExcelStyle = null;//允许复制粘贴Excel样式
    private Boolean colHeaderVisible = null;
    private Boolean rowHeaderVisible = null;
    /**
     * Unlike the other flags this one starts as false rather than null, so a fresh instance
     * reports the option as off before any setter runs.
     */
    private Boolean allowExtendPasteRange = false;

    public String getGrayAreaBackColor() {
        return grayAreaBackColor;
    }

    public void setGrayAreaBackColor(String grayAreaBackColor) {
        this.grayAreaBackColor = grayAreaBackColor;
    }

    public Boolean getAllowCopyPasteExcelStyle() {
        return allowCopyPasteExcelStyle;
    }

    public void setAllowCopyPasteExcelStyle(Boolean allowCopyPasteExcelStyle) {
        this.allowCopyPasteExcelStyle = allowCopyPasteExcelStyle;
    }

    public Boolean getColHeaderVisible() {
        return colHeaderVisible;
    }

    public void setColHeaderVisible(Boolean colHeaderVisible) {
        this.colHeaderVisible = colHeaderVisible;
    }

    public Boolean getRowHeaderVisible() {
        return rowHeaderVisible;
    }

    public void setRowHeaderVisible(Boolean rowHeaderVisible) {
        this.rowHeaderVisible = rowHeaderVisible;
    }

    public Boolean getAllowExtendPasteRange() {
        return allowExtendPasteRange;
    }

    public void setAllowExtendPasteRange(Boolean allExtendPasteRange) {
        this.allowExtendPasteRange = allExtendPasteRange;
    }

    /**
     * Declared after the accessors above but serialized like any other field; it stays null until
     * set, and this class gives its integer values no meaning of its own.
     */
    private Integer clipBoardOptions = null;

    public Integer getClipBoardOptions() {
        return clipBoardOptions;
    }

    public void setClipBoardOptions(Integer clipBoardOptions) {
        this.clipBoardOptions = clipBoardOptions;
    }
}
