/*
 * Serializable state of one report's spread, kept in the page cache: the sheet book, the
 * dimensions and members on each row and column, page-view members, dimension views, cells queued
 * for deletion, the fixed-report areas, and process and model ids. Only the model id is stored;
 * the model cache helper is looked up from it on each call and the member-permission cache is
 * built from it lazily. The by-row and by-column lookups turn per-position member lists into
 * dimension-keyed maps, and the area lookup maps a sheet position to an area and an offset inside
 * it.
 */
package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCache;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

/**
 * Travels through the page cache, so it keeps only the model id; the model cache and the member
 * permissions are looked up from it.
 */
public class EbSpreadManager implements IEbSpreadManager, Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private IEBook ebook;
    /**
     * Ordered row-axis dimension numbers; toDimMap matches each inner list of rowpartitionDimMems
     * to them in this order.
     */
    private List<String> rowpartitionDims = new ArrayList<>();
    private List<String> colpartitionDims = new ArrayList<>();
    private List<List<CellDimMember>> rowpartitionDimMems = new ArrayList<>();
    private List<List<CellDimMember>> colpartitionDimMems = new ArrayList<>();
    /**
     * These linked maps keep the order in which dimensions were put in; dimemsionViews below is a
     * plain hash map with no order.
     */
    private Map<String, Set<String>> alldimensionWithMembers = new LinkedHashMap<>();
    private Map<String, PageViewDimMember> pageViewDims = new LinkedHashMap<>();
    private Map<String, Long> dimemsionViews = new HashMap<>();
    private Set<String> toDeleteData = new HashSet<>();
    /**
     * Separator between row and column in toDeleteData keys, e.g. "3,7"; there is no setter, so it
     * stays a comma.
     */
    private String deleteSepar = ",";
    private List<MultiAreaManager> multiAreaManager = new ArrayList<>();
    private Long processId;
    private String processType;
    private Long reportProcessId;
    private Long datasetid;
    private Long busModelid;
    /**
     * Defaults to true, so permission checks stay on unless setNeedCheckPerm(false) is called.
     */
    private boolean needCheckPerm = true;

    /**
     * Transient, so it is null after the manager is read back from the cache; getMemberPerm
     * rebuilds it from modelId on first use.
     */
    private transient IMemberPermCache memberPerm;

    @Override
    public IBaseEntry getModelobj() {
        // Copying the id into a local fixes it inside the returned lambda, so a later setModelId
        // does not change entries already handed out.
        Long id = modelId;
        return () -> id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
        // Drops the cached permission object so the next getMemberPerm builds one for the new
        // model instead of reusing the old one.
        this.memberPerm = null;
    }

    @Override
    public IModelCacheHelper getModelCacheHelper() {
        // Null while no model id is set; otherwise the helper comes from ModelCacheContext on each
        // call rather than being kept in the serialized state.
        return modelId == null ? null : ModelCacheContext.getOrCreate(modelId);
    }

    @Override
    public IMemberPermCache getMemberPerm() {
        if (memberPerm == null) {
            memberPerm = new MemberPermCache(modelId);
        }
        return memberPerm;
    }

    @Override
    public IEBook getEbook() {
        return ebook;
    }

    public void setEbook(IEBook ebook) {
        this.ebook = ebook;
    }

    @Override
    public List<String> getRowpartitionDims() {
        return rowpartitionDims;
    }

    public void setRowpartitionDims(List<String> rowpartitionDims) {
        this.rowpartitionDims = rowpartitionDims;
    }

    @Override
    public List<String> getColpartitionDims() {
        return colpartitionDims;
    }

    public void setColpartitionDims(List<String> colpartitionDims) {
        this.colpartitionDims = colpartitionDims;
    }

    @Override
    public List<List<CellDimMember>> getRowpartitionDimMems() {
        return rowpartitionDimMems;
    }

    public void setRowpartitionDimMems(List<List<CellDimMember>> rowpartitionDimMems) {
        this.rowpartitionDimMems = rowpartitionDimMems;
    }

    @Override
    public List<List<CellDimMember>> getColpartitionDimMems() {
        return colpartitionDimMems;
    }

    public void setColpartitionDimMems(List<List<CellDimMember>> colpartitionDimMems) {
        this.colpartitionDimMems = colpartitionDimMems;
    }

    @Override
    public Map<String, CellDimMember> getRowpartitionDimMemsByRow(int row) {
        return toDimMap(rowpartitionDims, rowpartitionDimMems, row);
    }

    @Override
    public Map<String, CellDimMember> getColpartitionDimMemsByCol(int col) {
        return toDimMap(colpartitionDims, colpartitionDimMems, col);
    }

    /**
     * Pairs the members of one row or column with the axis dimensions in order; property members
     * take no dimension and are left out, as are missing members.
     */
    public static Map<String, CellDimMember> toDimMap(List<String> dims, List<List<CellDimMember>> mems, int index) {
        // Returns null, not an empty map, when an argument is missing or the index is outside the
        // member lists, so callers must check for null.
        if (dims == null || mems == null || index < 0 || index >= mems.size()) {
            return null;
        }
        List<CellDimMember> members = mems.get(index);
        if (members == null || members.isEmpty()) {
            return null;
        }
        // The linked map keeps axis order. Example: dims [Entity, Account], members [E1, property
        // P, A1]: E1 maps to Entity, P is skipped without using a dimension, A1 maps to Account.
        Map<String, CellDimMember> map = new LinkedHashMap<>();
        int i = 0;
        for (CellDimMember member : members) {
            if (member != null && member.isProperty()) {
                continue;
            }
            // Members left over once every dimension is used are dropped.
            if (i >= dims.size()) {
                break;
            }
            // A null member still uses up its dimension slot, keeping later members aligned, but
            // that dimension gets no entry.
            String dim = dims.get(i++);
            if (member != null) {
                map.put(dim, member);
            }
        }
        return map;
    }

    @Override
    public Map<String, Set<String>> getAlldimensionWithMembers() {
        return alldimensionWithMembers;
    }

    @Override
    public Map<String, PageViewDimMember> getPageViewDims() {
        return pageViewDims;
    }

    public void setPageViewDims(Map<String, PageViewDimMember> pageViewDims) {
        this.pageViewDims = pageViewDims;
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    public void setDimemsionViews(Map<String, Long> dimemsionViews) {
        this.dimemsionViews = dimemsionViews;
    }

    @Override
    public Set<String> getToDeleteData() {
        return toDeleteData;
    }

    public void setToDeleteData(Set<String> toDeleteData) {
        this.toDeleteData = toDeleteData;
    }

    @Override
    public String getDeleteSepar() {
        return deleteSepar;
    }

    @Override
    public List<MultiAreaManager> getMultiAreaManager() {
        return multiAreaManager;
    }

    /**
     * Also points every area back at this manager.
     */
    public void setMultiAreaManager(List<MultiAreaManager> multiAreaManager) {
        // The list is stored first, then each area gets this manager as its back reference.
        this.multiAreaManager = multiAreaManager;
        if (multiAreaManager != null) {
            for (MultiAreaManager area : multiAreaManager) {
                area.setEbSpreadManager(this);
            }
        }
    }

    @Override
    public AreaInfo getAreaInfoByRowCol(int row, int col) {
        if (multiAreaManager == null) {
            return null;
        }
        // When ranges overlap, the first area in list order that holds the position wins.
        for (MultiAreaManager area : multiAreaManager) {
            RangeModel range = area == null ? null : area.getAreaRange();
            if (range == null) {
                continue;
            }
            // range ends are inclusive
            if (row >= range.getY_start() && row <= range.getY_end()
                    && col >= range.getX_start() && col <= range.getX_end()) {
                // Offsets count from the value area's data start when the area has one, else from
                // the range's top-left. Example: rows 2..10, columns 1..5, data start row 4,
                // column 2; position (6, 3) gives offsets (2, 1), and (3, 1) gives (-1, -1).
                MultiAreaManager.ValueArea valueArea = area.getValueAreaStart();
                int rowStart = valueArea == null ? range.getY_start() : valueArea.getData_row_start();
                int colStart = valueArea == null ? range.getX_start() : valueArea.getData_col_start();
                return new AreaInfo(area, row - rowStart, col - colStart);
            }
        }
        return null;
    }

    @Override
    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    @Override
    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    @Override
    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    @Override
    public Long getDatasetid() {
        return datasetid;
    }

    public void setDatasetid(Long datasetid) {
        this.datasetid = datasetid;
    }

    @Override
    public Long getBusModelid() {
        return busModelid;
    }

    public void setBusModelid(Long busModelid) {
        this.busModelid = busModelid;
    }

    @Override
    public boolean isNeedCheckPerm() {
        return needCheckPerm;
    }

    public void setNeedCheckPerm(boolean needCheckPerm) {
        this.needCheckPerm = needCheckPerm;
    }
}
