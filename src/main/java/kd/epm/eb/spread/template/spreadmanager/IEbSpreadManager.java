package kd.epm.eb.spread.template.spreadmanager;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

/**
 * Everything the report knows about its spread: the book, the dimensions and members on rows,
 * columns and the page, the areas of a fixed report, and the model and process it belongs to.
 */
public interface IEbSpreadManager {

    IBaseEntry getModelobj();

    /**
     * Null when no model is set.
     */
    IModelCacheHelper getModelCacheHelper();

    IMemberPermCache getMemberPerm();

    IEBook getEbook();

    List<String> getRowpartitionDims();

    List<String> getColpartitionDims();

    /**
     * Row partition members indexed by sheet row (null outside the value rows), each list aligned
     * with getRowpartitionDims().
     */
    List<List<CellDimMember>> getRowpartitionDimMems();

    /**
     * Column partition members indexed by sheet column (null outside the value columns), each list
     * aligned with getColpartitionDims().
     */
    List<List<CellDimMember>> getColpartitionDimMems();

    /**
     * Row dimension number -> that sheet row's member; null when the row has no members.
     */
    Map<String, CellDimMember> getRowpartitionDimMemsByRow(int row);

    /**
     * Column dimension number -> that sheet column's member; null when the column has no members.
     */
    Map<String, CellDimMember> getColpartitionDimMemsByCol(int col);

    /**
     * Every dimension of the report -> the member numbers it uses.
     */
    Map<String, Set<String>> getAlldimensionWithMembers();

    /**
     * Each page-view dimension mapped to the member the page is set to.
     */
    Map<String, PageViewDimMember> getPageViewDims();

    /**
     * Dimension number (or number + "_" + area index) -> dimension view id.
     */
    Map<String, Long> getDimemsionViews();

    /**
     * Cleared cells waiting to be deleted, as row + getDeleteSepar() + col.
     */
    Set<String> getToDeleteData();

    /**
     * The separator inside toDeleteData entries; with "," row 3, column 7 is stored as "3,7".
     */
    String getDeleteSepar();

    /**
     * Areas of a fixed report, each pointing back to this manager; getAreaInfoByRowCol searches
     * them in list order.
     */
    List<MultiAreaManager> getMultiAreaManager();

    /**
     * The area whose range holds that sheet position, with the position relative to the area's
     * value start; null outside every area.
     */
    AreaInfo getAreaInfoByRowCol(int row, int col);

    Long getProcessId();

    String getProcessType();

    Long getReportProcessId();

    Long getDatasetid();

    Long getBusModelid();

    /**
     * True unless a caller turns permission checks off.
     */
    boolean isNeedCheckPerm();
}
