/*
 * Applies cell edits posted from the browser spreadsheet to the report's in-memory data sheet. For
 * each posted cell, cellValueUpdate maps the screen row and column to a template area and
 * normalises the value: blank becomes null, a date string becomes an OLE date for date metrics,
 * and an accounting-style amount becomes a BigDecimal. It then lets the plugin's listener cancel
 * or replace the value, and updates the cell, the area's delete set and the sheet's changed flag.
 * Pasted values in floating cells are queued per area and handed to AutoFloatHelper afterwards.
 * The plugin is cast to several report types, so it must implement them.
 */
package kd.epm.eb.spread.adaptor;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.IReportModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;

import org.apache.commons.collections4.MapUtils;

public class FixSpreadJsAction extends SpreadJsAction {

    public FixSpreadJsAction(AbstractFormPlugin plugin,String spreadkey){
        super(plugin,spreadkey);
    }


    @Override
    public  void cellValueUpdate(SpreadEvent event){
        IEbSpreadManager  ebSpreadManager = null;
        if (plugin instanceof IReportModelSupport) {
            ebSpreadManager = IReportModelSupport.class.cast(plugin).getSpreadManager();
            if (ebSpreadManager == null) {
                return;
            }
        }
        Spread spread = (Spread) event.getSource();
        SpreadPostDataInfo data = spread.getPostDataInfo();
        // Prefers the data already held by the spread control and falls back to the payload
        // carried by the event.
        if(data == null){
            data = event.getPostData();
        }
        boolean valueUpdated = false;
        long updateTime = System.currentTimeMillis();
        if (data.getValues() != null) {
            // Trimming happens before the loop, so strVal below is already trimmed, while val is
            // still the posted object.
            data.getValues().forEach(v -> {
                if (v.get("v") instanceof String) {
                    v.put("v", v.get("v").toString().trim());
                }
            });
            ISpreadContainer spreadContainer = null;
            Map<MultiAreaManager, List<ECell>> floatPasteCells = new HashMap<>(); //用于ctrl+v粘贴的单元格
            // Set from the first in-area cell of the post; float cells from any other area are
            // handled differently below.
            String areaIndex = null;
            for (LinkedHashMap<String, Object> e : data.getValues()) {
                Object val = e.get("v");
                String strVal = val == null ? null : String.valueOf(val);
                // Values of other types are skipped and leave their cell untouched.
                if (val instanceof Number || val instanceof String || val instanceof Character || val == null) {//同步都保存
                    AreaInfo areaInfo = null;
                    if (ebSpreadManager != null) {
                        areaInfo = ebSpreadManager.getAreaInfoByRowCol((Integer)e.get("r"), (Integer)e.get("c"));
                        if (StringUtils.isEmpty(areaIndex) && areaInfo != null) {
                            areaIndex = areaInfo.getMultiAreaManager().getAreaIndex();
                        }
                    }
                    // A negative relative row or column means the position is not in the area's
                    // data part.
                    if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
                        //模板域外，不处理
                        continue;
                    }
                    valueUpdated = true;
                    if (val instanceof String) {
                        val = val.toString().trim();
                        // A blank string clears the cell. A string that parses as a date converts
                        // only when the cell's metric member has the date data type; any other
                        // string goes to the amount parser.
                        Date date =  StringUtils.isDate((String)val);
                        if (StringUtils.isEmpty((String)val)) {
                            val = null;
                        } else if (date != null) {
                            Map<String, String> memberMapByCell = getMemberMapByCell((Integer)e.get("r"), (Integer)e.get("c"), ebSpreadManager);
                            String metricMember = memberMapByCell.get(SysDimensionEnum.Metric.getNumber());
                            if ( StringUtils.isNotEmpty(metricMember) && ebSpreadManager != null) {
                                IBaseEntry modelobj = ebSpreadManager.getModelobj();
                                // When there is no model object the id is 0, which skips the
                                // member lookup.
                                Long id = modelobj == null ? Long.valueOf(0L) : modelobj.getId();
                                if (id != null && id != 0) {
                                    IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(id);
                                    if (orCreate != null) {
                                        Member member = orCreate.getMember(SysDimensionEnum.Metric.getNumber(), metricMember);
                                        if (member != null && (MetricDataTypeEnum.DATE.getIndex().equals(member.getDatatype()))) {
                                            val = ConvertUtils.convertToOADate(date);
                                        }
                                    }
                                }
                            }
                        } else if (isNotSupportExcelFormat((String) val)) {
                            // In accounting form, parentheses mark a negative and commas are
                            // thousands separators, e.g. "(1,234.50)" becomes "-1234.50". If
                            // BigDecimal rejects the result, val keeps the trimmed string.
                            String vdata = removeAmountSign((String) val);
                            boolean isNegative = vdata.startsWith("(");
                            String validateData = vdata.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll(",", "");
                            if (isNegative) {
                                validateData = "-" + validateData;
                            }
                            try {
                                val = new BigDecimal(validateData);
                            } catch (Throwable ignore) {
                            }
                        }
                    }

                    ECell cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
                    boolean needUpdateUi = false;
                    // A non-empty float cell in the first area is queued for the paste and skips
                    // the per-cell update. In any other area it is cleared instead, and the screen
                    // is refreshed to match.
                    if (cell.isFloatCell()) {
                        if (strVal != null && areaInfo.getMultiAreaManager().getAreaIndex().equals(areaIndex)) {
                            addToFloatCells(areaInfo,cell,floatPasteCells,strVal);
                            clearDimProperty(e,areaInfo.getMultiAreaManager());
                            continue;
                        } else if (strVal != null && !areaInfo.getMultiAreaManager().getAreaIndex().equals(areaIndex)) {
                            needUpdateUi = true;
                            val = null;
                        }
                    }
                    // Carries the old cell value, the normalised new value and the raw posted
                    // value, so a listener can compare all three.
                    CellValueEvent cellValueEvent = new CellValueEvent(cell.getValue(), val, e.get("v"), cell, areaInfo);
                    if (plugin instanceof ISpreadBaseSupport) {
                        SpreadActionListener.class.cast(plugin).cellValueUpdate(cellValueEvent);
                        if (spreadContainer == null) {
                            spreadContainer = ISpreadBaseSupport.class.cast(plugin).getspreadContainer();
                        }
                        // Cancel writes the old value back, a reset value replaces the new one,
                        // and setValueNull clears it; each of these also forces a screen refresh.
                        if (cellValueEvent.isCancel()) {
                            needUpdateUi = true;
                            val = cell.getValue();
                        } else if (cellValueEvent.getResetValue() != null) {
                            needUpdateUi = true;
                            val = cellValueEvent.getResetValue();
                        } else if(cellValueEvent.isSetValueNull()){
                            needUpdateUi = true;
                            val = null;
                        }
                    }
                    // Clearing a filled cell adds "row, separator, col" to the area's delete set
                    // and drops the float member labels. Filling an empty cell removes the key
                    // again, so a refilled cell is not deleted.
                    if (val == null && cell.getValue() != null && ebSpreadManager != null) {
                        areaInfo.getMultiAreaManager().getToDeleteData().add(
                                cell.getRow() + ebSpreadManager.getDeleteSepar() + cell.getCol());
                        if (cell.isFloatCell()) {
                            cell.getUserObject().remove("number");
                            cell.getUserObject().remove("name");
                            cell.getUserObject().remove("simplename");
                        }
                    }
                    if (val != null && cell.getValue() == null && ebSpreadManager != null) {
                        areaInfo.getMultiAreaManager().getToDeleteData().remove(
                                cell.getRow() + ebSpreadManager.getDeleteSepar() + cell.getCol());
                    }
                    cell.setValue(val);
                    // Every cell of one post gets the same "ut" timestamp, taken once before the
                    // loop.
                    cell.setUserObject("ut", updateTime);
                    // A cancelled edit does not mark the sheet changed, although the old value is
                    // written back.
                    if (!cellValueEvent.isCancel()) {
                        areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(true);
                    }

                    if (spreadContainer != null && needUpdateUi) {
                        // The temporary cell uses the posted screen row and column, so the refresh
                        // lands where the user typed.
                        ECell tempcell = new ECell();
                        tempcell.setValue(cell.getValue());
                        tempcell.setRow((Integer)e.get("r"));
                        tempcell.setCol((Integer)e.get("c"));
                        spreadContainer.updateCellValue2(Lists.newArrayList(tempcell));
                    }
                }
            }
            //针对ctrl+v从Excel粘贴到SpreadJs上对浮动单元进行自适应浮动
            if (floatPasteCells.size() > 0) {
                IFormView pluginView = plugin.getView();
                IEbSpreadManager spreadManager = AbstractReportPlugin.class.cast(plugin).getSpreadManager();
                AutoFloatHelper autoFloatHelper = new AutoFloatHelper(AbstractReportPlugin.class.cast(plugin).getParentPlugin(),pluginView,spreadManager,
                        AbstractReportPlugin.class.cast(plugin).getspreadContainer());
                // Runs once per post, with all queued cells grouped by area manager.
                autoFloatHelper.autofloatByCtrlVs(floatPasteCells);

                // The refresh range takes the row of the first and of the last posted entry as
                // given, not their minimum and maximum.
                int startRow = (Integer)data.getValues().get(0).get("r");
                int endRow = (Integer)data.getValues().get(data.getValues().size()-1).get("r");
                AbstractReportPlugin.class.cast(plugin).cacheRefreshRows(startRow,endRow);
            }

        }

        if (valueUpdated) {
            // The manager is cached once per post, not once per cell.
            IReportModelSupport.class.cast(plugin).cacheSpreadManager();
        }
        plugin.getPageCache().put("isValueUpdate", valueUpdated ? "1" : "0");
    }

    @Override
    public Map<String, String> getMemberMapByCell(int row, int col,IEbSpreadManager spreadManager) {
        AreaInfo areaInfo = spreadManager.getAreaInfoByRowCol(row, col);
        Map<String, String> allDimMap = new HashMap<>(16);
        if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            return allDimMap;
        }
        Map<String, CellDimMember> rowDimMem = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
        if (rowDimMem != null && rowDimMem.containsKey(SysDimensionEnum.Metric.getNumber())) {
            CellDimMember cellDimMember = rowDimMem.get(SysDimensionEnum.Metric.getNumber());
            allDimMap.put(SysDimensionEnum.Metric.getNumber(), cellDimMember.getDimMemberNumber());
            return allDimMap;
        }

        Map<String, CellDimMember> colDimMem = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
        if (colDimMem != null && colDimMem.containsKey(SysDimensionEnum.Metric.getNumber())) {
            CellDimMember cellDimMember = colDimMem.get(SysDimensionEnum.Metric.getNumber());
            allDimMap.put(SysDimensionEnum.Metric.getNumber(), cellDimMember.getDimMemberNumber());
            return allDimMap;
        }

        Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
        if (MapUtils.isNotEmpty(pageViewDimMemberMap) && pageViewDimMemberMap.containsKey(SysDimensionEnum.Metric.getNumber())) {
            allDimMap.put(SysDimensionEnum.Metric.getNumber(), pageViewDimMemberMap.get(SysDimensionEnum.Metric.getNumber()).getNumber());
            return allDimMap;
        }

        Map<String, Set<String>> allDimMembers = areaInfo.getMultiAreaManager().getEbSpreadManager().getAlldimensionWithMembers();
        for (Map.Entry<String, Set<String>> entry: allDimMembers.entrySet()) {
            String dimNumber = entry.getKey();
            if (!SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                continue;
            }
            // Takes whichever member the set yields first, so with several members the choice
            // follows the set's iteration order.
            String memNumber = entry.getValue().iterator().next();
            allDimMap.put(dimNumber, memNumber);
        }
        return allDimMap;
    }

    /**
     * Stores the pasted text on the cell under needPasteValue and groups the cell by its area
     * manager for the later auto-float.
     */
    private void addToFloatCells(AreaInfo areaInfo,ECell cell,Map<MultiAreaManager, List<ECell>> floatPasteCells,Object val){
        List<ECell> cells = floatPasteCells.get(areaInfo.getMultiAreaManager());
        if(cells == null){
            cells = new ArrayList<>();
            floatPasteCells.put(areaInfo.getMultiAreaManager(),cells);
        }
        cell.setUserObject("needPasteValue",val);
        cells.add(cell);
    }

    protected ISpreadContainer getspreadContainer(){
        // Like the getters below, this casts plugin on each call, so the plugin must be of the
        // cast type.
        return ISpreadBaseSupport.class.cast(plugin).getspreadContainer();
    }

    protected IEbSpreadManager getSpreadManager(){
        return AbstractReportPlugin.class.cast(plugin).getSpreadManager();
    }

    protected SpreadSelector getSpreadSelector(){
        return AbstractReportPlugin.class.cast(plugin).getSpreadSelector();
    }

    protected IFormView getView(){
        return plugin.getView();
    }



    /**
     * Acts only on a cleared cell. It finds which dimension the position belongs to, treating
     * floatonWhere 0 as row partition, resets that dimension's property cells, and pushes any
     * changed cells to the screen.
     */
    private void clearDimProperty(LinkedHashMap<String, Object> e,MultiAreaManager multiAreaManager) {
        if (e.get("v") != null) {
            return;
        }
        int r = (Integer)e.get("r");
        int c = (Integer)e.get("c");
        boolean isRowPartition =multiAreaManager.getFloatonWhere() == 0;
        String dimNum = DimPropertyHelper.getDimNumByPos(multiAreaManager, r, c,isRowPartition);
        multiAreaManager.getData().getDataSheet();
        multiAreaManager.getDimPropertys();
        List<ECell> propertyCellList = DimPropertyHelper.setCellProperty(r, c, dimNum, null, multiAreaManager,
                null, !isRowPartition,1);
        if (propertyCellList!= null && propertyCellList.size() > 0) {
            getspreadContainer().updateCellValue2(propertyCellList);
        }
    }
}
