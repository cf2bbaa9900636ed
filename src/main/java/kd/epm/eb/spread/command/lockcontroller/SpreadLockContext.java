/*
 * Tracks which cells are locked in a spreadsheet. lockAllData writes lock and colour flags
 * straight onto the cells of the first sheet and records each cell in lockCells, a map from row
 * index to the set of locked column indices. lockCells can also be filled from coordinate pairs or
 * replaced wholesale. The coloured styles from getAreaStyle are cached by colour pair and listed
 * in areasStyles, as in the fixed-area context.
 */
package kd.epm.eb.spread.command.lockcontroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

import org.apache.commons.collections4.CollectionUtils;

public class SpreadLockContext {
    private boolean stopcommand = false;
    private IEbSpreadManager ebSpreadManager;
    private ITemplateModel templateModel;

    private List<AreasStyle> areasStyles = new ArrayList<>();
    private Long processId;
    private String processType;

    //key:行下标；value：一行的所有被锁住的列坐标，此行可连续也可不连续
    private Map<Integer, Set<Integer>> lockCells = new HashMap<>(16);

    /**
     * Set through a chained setter; nothing in this class reads it.
     */
    private boolean lockAllReport = false;

    //是否为导入数据
    private boolean isImportData = false;

    public boolean isImportData() {
        return isImportData;
    }

    public void setImportData(boolean importData) {
        isImportData = importData;
    }

    public Map<Integer, Set<Integer>> getLockCells() {
        return lockCells;
    }

    /**
     * Replaces the whole map rather than merging; later calls to lockAllData and the list overload
     * of setLockCells add to the map given here.
     */
    public SpreadLockContext setLockCells(Map<Integer, Set<Integer>> lockCells) {
        this.lockCells = lockCells;
        return this;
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

    public SpreadLockContext(IEbSpreadManager ebSpreadManager, ITemplateModel templateModel) {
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
     * 锁住本报表所有数据区
     */
    public void lockAllData(String foreColor, String backColor) {

        if (foreColor == null) {
            // 默认色
            foreColor = "#000000";
        }
        if (backColor == null) {
            // 默认色
            backColor = "#FFF8E1";
        }

        // Only sheet index 0 is processed; any other sheets are not touched.
        ISheet sheet = getEbSpreadManager().getEbook().getSheet(0);

        // Both loops run from the value-area start up to the real maximum, exclusive: row start 2
        // and max 5 visit rows 2, 3 and 4, and a start at or past the maximum visits nothing.
        for (int row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
            for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                // The cast needs getECell to return a StyleCell; any other cell type throws
                // ClassCastException.
                StyleCell styleCell = (StyleCell) sheet.getECell(row, col);
                styleCell.setLocked(true);
                styleCell.setForeColor(foreColor);
                styleCell.setBackColor(backColor);

                // The set is created on the first locked column of a row and reused after that;
                // HashSet drops columns already recorded.
                Set<Integer> cols = getLockCells().computeIfAbsent(row, t -> new HashSet<>(16));
                cols.add(col);
            }
        }
    }


    /**
     * Keyed by foreColor + "!" + backColor; each value is also appended once to areasStyles.
     */
    private Map<String, AreasStyle> areasStyleMap = new HashMap<>();

    /**
     * Null colours get the defaults before the key is built; a cached style is returned as is, and
     * a new one is registered in both the map and areasStyles.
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
     * Merges coordinate pairs into lockCells instead of replacing it: [[3,5],[3,6]] adds columns 5
     * and 6 under row 3. A null or empty list does nothing.
     */
    public void setLockCells(List<Integer[]> lockIndex) {
        if(CollectionUtils.isEmpty(lockIndex)){
            return;
        }

        for(Integer[] index : lockIndex){
            // Null entries and arrays whose length is not 2 are skipped; index 0 is the row and
            // index 1 the column.
            if(index != null && index.length == 2){
                Integer rowIndex = index[0];
                Integer colIndex = index[1];
                Set<Integer> colIndexs = this.lockCells.computeIfAbsent(rowIndex, t -> new HashSet<>(16));

                colIndexs.add(colIndex);
            }
        }
    }

    public boolean isLockAllReport() {
        return lockAllReport;
    }

    /**
     * Returns this so that it can be chained with setLockCells(Map).
     */
    public SpreadLockContext setLockAllReport(boolean lockAllReport) {
        this.lockAllReport = lockAllReport;
        return this;
    }
}
