package kd.epm.eb.spread.template.afix.multimanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.Sheet;

/**
 * One area of a fixed report. Its range is in sheet coordinates (ends inclusive); its partition
 * member lists and its data sheet are indexed from the first value row and column (the value
 * start). Row headers are the area's left columns and column headers its top rows, in header
 * order from the range start; a property member follows its dimension's member in the lists.
 */
public class MultiAreaManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private RangeModel areaRange;
    private String areaIndex;
    private ValueArea valueAreaStart;
    /**
     * The data sheet starts as a new empty Sheet, so getData is never null unless it is replaced.
     */
    private AreaData data = new AreaData(new Sheet());
    /**
     * The dimension and member lists start empty, but the setters may replace them with null.
     */
    private List<String> rowpartitionDims = new ArrayList<>();
    private List<String> colpartitionDims = new ArrayList<>();
    private List<List<CellDimMember>> rowpartitionDimMems = new ArrayList<>();
    private List<List<CellDimMember>> colpartitionDimMems = new ArrayList<>();
    private List<IHeaderInfo> rowHeaders = new ArrayList<>();
    private List<IHeaderInfo> colHeaders = new ArrayList<>();
    /**
     * A LinkedHashMap, so the area's page-view dims keep their insertion order.
     */
    private Map<String, PageViewDimMember> areaPageViewDims = new LinkedHashMap<>();
    private Map<String, List<String>> dimPropertys = new HashMap<>();
    private Set<String> toDeleteData = new HashSet<>();
    /**
     * 0, the default, means the area floats along rows.
     */
    private int floatonWhere = 0;
    private boolean userStyle = false;
    private IEbSpreadManager ebSpreadManager;

    public RangeModel getAreaRange() {
        return areaRange;
    }

    /**
     * Also sets the area index to the range's first cell.
     */
    public void setAreaRange(RangeModel areaRange) {
        this.areaRange = areaRange;
        // A null range also clears the index.
        this.areaIndex = areaRange == null ? null : ExcelUtils.xy2Pos(areaRange.getX_start(), areaRange.getY_start());
    }

    /**
     * The area's first cell in A1 style, a prefix of the area range string of its setting.
     */
    public String getAreaIndex() {
        return areaIndex;
    }

    public ValueArea getValueAreaStart() {
        return valueAreaStart;
    }

    public void setValueAreaStart(ValueArea valueAreaStart) {
        this.valueAreaStart = valueAreaStart;
    }

    /**
     * The value start's offset from the range start, as "x:y" (columns:rows).
     */
    public String getStartpoint() {
        // Returns "0:0" until both the range and the value start are set.
        if (areaRange == null || valueAreaStart == null) {
            return "0:0";
        }
        // Columns come first. Example: a range starting at column 1, row 2 with its value start at
        // column 3, row 5 gives "2:3".
        return (valueAreaStart.getData_col_start() - areaRange.getX_start()) + ":"
                + (valueAreaStart.getData_row_start() - areaRange.getY_start());
    }

    public AreaData getData() {
        return data;
    }

    public List<String> getRowpartitionDims() {
        return rowpartitionDims;
    }

    public void setRowpartitionDims(List<String> rowpartitionDims) {
        this.rowpartitionDims = rowpartitionDims;
    }

    public List<String> getColpartitionDims() {
        return colpartitionDims;
    }

    public void setColpartitionDims(List<String> colpartitionDims) {
        this.colpartitionDims = colpartitionDims;
    }

    /**
     * Row members indexed from the first value row.
     */
    public List<List<CellDimMember>> getRowpartitionDimMems() {
        return rowpartitionDimMems;
    }

    public void setRowpartitionDimMems(List<List<CellDimMember>> rowpartitionDimMems) {
        this.rowpartitionDimMems = rowpartitionDimMems;
    }

    /**
     * Column members indexed from the first value column.
     */
    public List<List<CellDimMember>> getColpartitionDimMems() {
        return colpartitionDimMems;
    }

    public void setColpartitionDimMems(List<List<CellDimMember>> colpartitionDimMems) {
        this.colpartitionDimMems = colpartitionDimMems;
    }

    /**
     * Row dimension number -> the member of that row (relative to the value start); null when the
     * row has no members.
     */
    public Map<String, CellDimMember> getRowpartitionDimMemsByRow(int row) {
        // The row is relative to the value start, so pass the sheet row minus getData_row_start.
        return EbSpreadManager.toDimMap(rowpartitionDims, rowpartitionDimMems, row);
    }

    /**
     * Column dimension number -> the member of that column (relative to the value start); null when
     * the column has no members.
     */
    public Map<String, CellDimMember> getColpartitionDimMemsByCol(int col) {
        // The column is relative to the value start, so pass the sheet column minus
        // getData_col_start.
        return EbSpreadManager.toDimMap(colpartitionDims, colpartitionDimMems, col);
    }

    public List<IHeaderInfo> getRowHeaders() {
        return rowHeaders;
    }

    public void setRowHeaders(List<IHeaderInfo> rowHeaders) {
        this.rowHeaders = rowHeaders;
    }

    public List<IHeaderInfo> getColHeaders() {
        return colHeaders;
    }

    public void setColHeaders(List<IHeaderInfo> colHeaders) {
        this.colHeaders = colHeaders;
    }

    public Map<String, PageViewDimMember> getAreaPageViewDims() {
        return areaPageViewDims;
    }

    /**
     * Dimension number -> the property numbers shown beside that dimension's members.
     */
    public Map<String, List<String>> getDimPropertys() {
        return dimPropertys;
    }

    public void setDimPropertys(Map<String, List<String>> dimPropertys) {
        this.dimPropertys = dimPropertys;
    }

    public Set<String> getToDeleteData() {
        return toDeleteData;
    }

    public void setToDeleteData(Set<String> toDeleteData) {
        this.toDeleteData = toDeleteData;
    }

    /**
     * 0 = the area floats along rows, 1 = along columns.
     */
    public int getFloatonWhere() {
        return floatonWhere;
    }

    public void setFloatonWhere(int floatonWhere) {
        this.floatonWhere = floatonWhere;
    }

    public boolean isUserStyle() {
        return userStyle;
    }

    public void setUserStyle(boolean userStyle) {
        this.userStyle = userStyle;
    }

    public IEbSpreadManager getEbSpreadManager() {
        return ebSpreadManager;
    }

    public void setEbSpreadManager(IEbSpreadManager ebSpreadManager) {
        this.ebSpreadManager = ebSpreadManager;
    }

    public IModelCacheHelper getModelCacheHelper() {
        // Null until a spread manager is set.
        return ebSpreadManager == null ? null : ebSpreadManager.getModelCacheHelper();
    }

    /**
     * The first value row and column of an area, in sheet coordinates.
     */
    public static class ValueArea implements Serializable {

        private static final long serialVersionUID = 1L;

        private int row_start;
        private int col_start;

        /**
         * Both values are sheet coordinates. The getData_* getters below return the same values as
         * getRow_start and getCol_start.
         */
        public ValueArea(int row_start, int col_start) {
            this.row_start = row_start;
            this.col_start = col_start;
        }

        public int getRow_start() {
            return row_start;
        }

        public int getCol_start() {
            return col_start;
        }

        public int getData_row_start() {
            return row_start;
        }

        public int getData_col_start() {
            return col_start;
        }
    }

    /**
     * The area's value cells, kept at positions relative to the value start.
     */
    public static class AreaData implements Serializable {

        private static final long serialVersionUID = 1L;

        private ISheet dataSheet;

        /**
         * Positions in this sheet are relative to the area's value start, not to the sheet.
         */
        public AreaData(ISheet dataSheet) {
            this.dataSheet = dataSheet;
        }

        public ISheet getDataSheet() {
            return dataSheet;
        }
    }
}
