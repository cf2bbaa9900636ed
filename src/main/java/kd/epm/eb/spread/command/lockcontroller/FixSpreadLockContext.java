/*
 * Gathers lock styles for a spreadsheet's areas: each AreasStyle pairs a CellStyleInfo with the
 * locked flag set and a list of CellArea ranges, and every style made is appended to areasStyles
 * for a caller to apply. The two getAreaStyle methods cache styles in areasStyleMap, so repeated
 * lockAllData and lockRowCol calls add ranges to one shared style per colour pair, or to one
 * shared colourless style. The no-argument lockAllData is the exception: it builds a new style on
 * each call. The remaining fields only hold state set and read through their accessors.
 */
package kd.epm.eb.spread.command.lockcontroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class FixSpreadLockContext {
    private boolean stopcommand = false;
    private IEbSpreadManager ebSpreadManager;
    private ITemplateModel templateModel;

    private List<AreasStyle> areasStyles = new ArrayList<>();
    private Long processId;
    private String processType;

    //是否为导入数据
    private boolean isImportData = false;

    public boolean isImportData() {
        return isImportData;
    }

    public void setImportData(boolean importData) {
        isImportData = importData;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public FixSpreadLockContext(IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
        this.ebSpreadManager = ebSpreadManager;
        this.templateModel = templateModel;
    }

    public boolean isStopcommand() {
        return stopcommand;
    }

    public void setStopcommand(boolean stopcommand) {
        this.stopcommand = stopcommand;
    }

    public IEbSpreadManager getEbSpreadManager() {
        return ebSpreadManager;
    }

    public void setEbSpreadManager(IEbSpreadManager ebSpreadManager) {
        this.ebSpreadManager = ebSpreadManager;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    public List<AreasStyle> getAreasStyles() {
        return areasStyles;
    }

    /**
     * Sorts every area's full range into two shared styles: areas with their own user style get
     * the lock-only style, and all others get the coloured lock style. getAreaStyle lists each
     * style in areasStyles when it first makes it.
     */
    public void lockAllData(String foreColor, String backColor) {
        AreasStyle areasStyle = getAreaStyle(foreColor, backColor);
        AreasStyle areasStyleNoColor = getAreaStyle();
        for (MultiAreaManager multiAreaManager : ebSpreadManager.getMultiAreaManager()) {
            RangeModel areaRange = multiAreaManager.getAreaRange();

            // Both bounds are inclusive, hence the +1: Y_start 3 and Y_end 7 give 5 rows.
            int rows = areaRange.getY_end() - areaRange.getY_start() + 1;
            int cols = areaRange.getX_end() - areaRange.getX_start() + 1;
            // Arguments are passed as start row, start column, row count and column count, so the
            // area covers the whole area range.
            CellArea cellArea = new CellArea(areaRange.getY_start(), areaRange.getX_start(), rows, cols);
            //自定义样式的分区不能设置样式
            if (multiAreaManager.isUserStyle()) {
                areasStyleNoColor.getRange().add(cellArea);
            } else {
                areasStyle.getRange().add(cellArea);
            }
        }
    }

    /**
     * Builds a new lock-only style on every call and never looks in or writes to areasStyleMap, so
     * it is not merged with the style from getAreaStyle(); calling it twice appends two separate
     * entries to areasStyles.
     */
    public void lockAllData() {
        AreasStyle areasStyle = new AreasStyle();
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setL(true);
        areasStyle.setStyle(cellStyleInfo);
        areasStyle.setRange(new ArrayList<>());
        for (MultiAreaManager multiAreaManager : ebSpreadManager.getMultiAreaManager()) {
            RangeModel areaRange = multiAreaManager.getAreaRange();

            int rows = areaRange.getY_end() - areaRange.getY_start() + 1;
            int cols = areaRange.getX_end() - areaRange.getX_start() + 1;
            CellArea cellArea = new CellArea(areaRange.getY_start(), areaRange.getX_start(), rows, cols);
            areasStyle.getRange().add(cellArea);
        }
        areasStyles.add(areasStyle);
    }


    /**
     * Keys are foreColor + "!" + backColor for coloured styles and "AreaStyleNoColor" for the
     * lock-only one; every value here is also in areasStyles, so each key yields exactly one list
     * entry.
     */
    private Map<String, AreasStyle> areasStyleMap = new HashMap<>();

    /**
     * rowcol is an offset from the value-area start, not an absolute index; areas with their own
     * user style get the lock-only style so that their colours are left alone.
     */
    public void lockRowCol(String foreColor, String backColor, int rowcol, MultiAreaManager multiAreaManager, boolean isrow) {
        AreasStyle areasStyle = multiAreaManager.isUserStyle() ? getAreaStyle() : getAreaStyle(foreColor,backColor);
        MultiAreaManager.ValueArea valueAreaPoint = multiAreaManager.getValueAreaStart();
        // The span runs from the data start to the area's inclusive end: data_row_start 4 and
        // Y_end 10 give 7 rows.
        int rows = multiAreaManager.getAreaRange().getY_end() - valueAreaPoint.getData_row_start() + 1;
        int cols = multiAreaManager.getAreaRange().getX_end() - valueAreaPoint.getData_col_start() + 1;
        CellArea cellArea;
        if (isrow) {
            // For a row, the strip is one row high and spans from the data start column to X_end:
            // data_row_start 4 and rowcol 2 lock row 6.
            cellArea = new CellArea(valueAreaPoint.getData_row_start() + rowcol, valueAreaPoint.getData_col_start(), 1, cols);
        } else {
            cellArea = new CellArea(valueAreaPoint.getData_row_start(), valueAreaPoint.getData_col_start() + rowcol, rows, 1);
        }
        areasStyle.getRange().add(cellArea);
    }

    /**
     * Locks one cell at the given row and column offsets from the value-area start, using the same
     * style choice as the strip version.
     */
    public void lockRowCol(String foreColor, String backColor, int row, int col, MultiAreaManager multiAreaManager) {
        AreasStyle areasStyle = multiAreaManager.isUserStyle() ? getAreaStyle() : getAreaStyle(foreColor,backColor);
        MultiAreaManager.ValueArea valueAreaPoint = multiAreaManager.getValueAreaStart();

        areasStyle.getRange().add(new CellArea(valueAreaPoint.getData_row_start() + row, valueAreaPoint.getData_col_start() + col, 1, 1));
    }

    /**
     * Null colours are replaced by the defaults before the key is built, so a null foreColor and
     * "#000000" share one style; the caller fills the returned style's range list.
     */
    public AreasStyle getAreaStyle(String foreColor, String backColor) {
        if (foreColor == null) {
            // 默认色
            foreColor = "#000000";
        }
        if (backColor == null) {
            // 默认色
            backColor = "#FFF8E1";
        }
        // A hit returns the existing style, so new ranges join the style already listed in
        // areasStyles instead of adding a duplicate entry.
        AreasStyle areasStyle = areasStyleMap.get(foreColor + "!" + backColor);
        if (areasStyle != null) {
            return areasStyle;
        }
        areasStyle = new AreasStyle();
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setBkc(backColor);
        cellStyleInfo.setFrc(foreColor);
        cellStyleInfo.setL(true);
        areasStyle.setStyle(cellStyleInfo);
        areasStyle.setRange(new ArrayList<>());
        areasStyleMap.put(foreColor + "!" + backColor, areasStyle);
        areasStyles.add(areasStyle);
        return areasStyle;
    }

    /**
     * Returns the single lock-only style that sets no colours, creating and registering it in both
     * collections on first use.
     */
    public AreasStyle getAreaStyle() {
        AreasStyle areasStyle = areasStyleMap.get("AreaStyleNoColor");
        if (areasStyle != null) {
            return areasStyle;
        }
        areasStyle = new AreasStyle();
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setL(true);
        areasStyle.setStyle(cellStyleInfo);
        areasStyle.setRange(new ArrayList<>());
        areasStyleMap.put("AreaStyleNoColor", areasStyle);
        areasStyles.add(areasStyle);
        return areasStyle;
    }
}
