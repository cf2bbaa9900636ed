/*
 * Connects spreadsheet control events to the owning form plugin. Selection changes become a row
 * and column bounding box that is handed to the plugin. Edited cell values are normalized and
 * written into the first sheet of the plugin's spread manager cache. Named invocations and lookup
 * requests are routed to plugin methods by reflection. Each capability is found through instanceof
 * checks on the plugin, so a plugin without a given interface just skips that step. After a value
 * update, cellValueUpdate re-caches the spread manager and records in the page cache under
 * "isValueUpdate" whether any cell was processed.
 */
package kd.epm.eb.spread.adaptor;

import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.spread.IReportModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.ReportVar.VarException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.MethodUtils;

public class SpreadJsAction extends SpreadActionAdapter implements ISpreadAction {
    private static final Log log = LogFactory.getLog(SpreadJsAction.class);

    public SpreadJsAction(AbstractFormPlugin plugin, String spreadkey) {
        super(plugin);
    }

    /**
     * Runs the base adapter's update first, then the report-specific processing in
     * cellValueUpdate, which re-reads the posted values.
     */
    @Override
    public void updateCellValue(SpreadEvent event) {
        super.updateCellValue(event);
        this.cellValueUpdate(event);
    }

    /**
     * Turns the posted selection into a bounding rectangle from the first and last entries of the
     * sorted row and column lists. For example, rows [5, -1, 3] sort to [-1, 3, 5], the -1 marker
     * is dropped, and the span is 3 to 5.
     */
    public void selectedSpread(SpreadEvent event) {
        SpreadPostDataInfo data = event.getPostData();
        // 无选中行列时不处理
        if (data.getSelRows() == null || data.getSelRows().size() <= 0) return;
        if (data.getSelCols() == null || data.getSelCols().size() <= 0) return;
        sortSelectData(data);
        // Checked again because removing the -1 marker can empty a list that held only that
        // marker.
        if (data.getSelRows().isEmpty() || data.getSelCols().isEmpty()) return;
        int focusCellRow_st = data.getSelRows().get(0);
        int focusCellRow_end = data.getSelRows().get(data.getSelRows().size() - 1);

        int focusCellCol_st = data.getSelCols().get(0);
        int focusCellCol_end = data.getSelCols().get(data.getSelCols().size() - 1);
        // The selector is stored only when the plugin implements ISpreadBaseSupport, and cellClick
        // also needs SpreadActionListener.
        if (plugin instanceof ISpreadBaseSupport) {
            SpreadSelector spreadSelector = new SpreadSelector(focusCellRow_st, focusCellCol_st, focusCellRow_end, focusCellCol_end);
            ISpreadBaseSupport.class.cast(plugin).setSpreadSelector(spreadSelector);
            if (plugin instanceof SpreadActionListener) {
                SpreadActionListener.class.cast(plugin).cellClick(spreadSelector);
            }
        }
    }

    /**
     * The method name comes from the "invokemethod" entry, and the whole invoke-params map is
     * passed as the single argument. The target plugin method must therefore take one parameter
     * that accepts that map.
     */
    public void invokePluginMethod(SpreadEvent event) {
        String methodname = (String) event.getPostData().getInvokeParams().get("invokemethod");
        callPluginMethod(methodname, event.getPostData().getInvokeParams());
    }

    /**
     * Target exceptions that are VarException or KDBizException are rethrown as KDBizException
     * with the target's own message, because getCause of an InvocationTargetException is the
     * target exception. Any other failure, including a missing method, is wrapped in a
     * RuntimeException.
     */
    public void callPluginMethod(String methodName, Object params) {
        try {
            MethodUtils.invokeMethod(plugin, methodName, params);
        }  catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            if (e instanceof InvocationTargetException) {
                log.error(((InvocationTargetException) e).getTargetException());
            }
            if (isVarException(e)) {
                throw new KDBizException(e.getCause().getMessage());
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * True only when the reflective call itself ran and threw VarException or KDBizException.
     * Lookup and access failures return false.
     */
    private boolean isVarException(Exception e) {
        if (!(e instanceof InvocationTargetException)) {
            return false;
        }
        InvocationTargetException targetEx = (InvocationTargetException) e;
        Throwable t = targetEx.getTargetException();
        return VarException.class.isInstance(t) || t instanceof KDBizException;
    }


    public void showFormulaPanel(SpreadEvent event) {
            plugin.getView().showTipNotification(ResManager.loadKDString("报表暂不支持公式向导。", "SpreadJsAction_0", "epm-eb-spread",new Object[0]));
    }

    /**
     * Sorts both lists in place in ascending order, then removes the first -1 marker from each.
     * Because rowindex and colindex are ints, remove(int) deletes by position, not by value.
     */
    private void sortSelectData(SpreadPostDataInfo data){
        //排序选择的行列信息
        data.getSelRows().sort(sortSmallTobig());
        data.getSelCols().sort(sortSmallTobig());
        //替换选择后选择的-1的标识
        int rowindex = data.getSelRows().indexOf(-1);
        int colindex = data.getSelCols().indexOf(-1);
        if(rowindex != -1){
            data.getSelRows().remove(rowindex);
        }
        if(colindex != -1){
            data.getSelCols().remove(colindex);
        }
    }

    /**
     * Integer.compare gives ascending order without the overflow risk that subtracting the two
     * values would carry.
     */
    private Comparator<Integer> sortSmallTobig(){
        return new Comparator<Integer>(){
            @Override
            public int compare(Integer o1, Integer o2) {
                return Integer.compare(o1, o2);
            }
        };
    }

    // 数字格式为金额时，数据头有，负号；3,021,356.00，括号，美金，英镑等符号，不支持Excel格式，需要去除
    private static String AMOUNT_PATTERN = "^\\(?((-?([0-9]+|[0-9]{1,3}(,[0-9]{3})*))(.[0-9]{1,})?)\\)?$";
    /**
     * True when, after currency signs and commas are stripped, the trimmed text is a number,
     * optionally negative, with an optional decimal part and optional surrounding parentheses. For
     * example, "(1,200.50)" becomes "(1200.50)" and matches.
     */
    protected boolean isNotSupportExcelFormat(String data) {
        String vdata = removeAmountSign(data);
        return StringUtils.isNotEmpty(vdata) && Pattern.matches(AMOUNT_PATTERN, vdata.trim());
    }
    /**
     * Strips "US$" and each backslash, dollar, comma, pound or yen character. For example,
     * "US$1,200" becomes "1200".
     */
    protected String removeAmountSign(String data) {
        return data.replaceAll("US\\$|[\\\\$,£,¥]", "");
    }
    // 单元格值改变，存入缓存
    public void cellValueUpdate(SpreadEvent event) {
        IEbSpreadManager ebSpreadManager = null;
        if (plugin instanceof IReportModelSupport) {
            ebSpreadManager = IReportModelSupport.class.cast(this.plugin).getSpreadManager();
        }
        if (ebSpreadManager == null)  return;
        Spread spread = (Spread)event.getSource();
        // The control's own post data is preferred, and the event's post data is used only when
        // the control has none.
        SpreadPostDataInfo data = spread.getPostDataInfo();
        if (data == null) {
            data = event.getPostData();
        }
        boolean valueUpdated = false;// 标识是否更新过
        // One timestamp is shared by every cell in this batch and stored as the "ut" user object.
        long updateTime = System.currentTimeMillis();
        if (data.getValues() != null) {
            // Strings are trimmed in place before the main loop, so the posted data itself
            // changes.
            data.getValues().forEach(v -> {
                if (v.get("v") instanceof String) {
                    v.put("v", v.get("v").toString().trim());
                }
            });
            for (LinkedHashMap<String, Object> e : data.getValues()) {
                        ECell cell = ebSpreadManager.getEbook().getSheet(0).getECell((Integer)e.get("r"), (Integer)e.get("c"));
                        Object val = e.get("v");
                        // Values of any other type are skipped entirely and do not count as an
                        // update.
                        if (val instanceof Number || val instanceof String || val instanceof Character ||val == null) {
                            valueUpdated = true;
                            if (val instanceof String) {
                                val = val.toString().trim();
                                Date date = kd.epm.eb.common.utils.StringUtils.isDate((String)val);
                                // A blank string is treated as clearing the cell. The date parse
                                // above runs first, but emptiness wins.
                                if (kd.epm.eb.common.utils.StringUtils.isEmpty(((String) val))) {
                                    val = null;
                                }
                                else if (date != null) {// 处理日期
                                    // A date string becomes an OA date number only when the cell's
                                    // Metric member has the DATE data type. Otherwise the text is
                                    // kept unchanged.
                                    Map<String, String> memberMapByCell = getMemberMapByCell((Integer)e.get("r"), (Integer)e.get("c"), ebSpreadManager);
                                    String metricMember = memberMapByCell.get(SysDimensionEnum.Metric.getNumber());
                                    if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(metricMember)) {
                                        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(ebSpreadManager.getModelobj().getId());
                                        Member member = orCreate.getMember(SysDimensionEnum.Metric.getNumber(), metricMember);
                                        if (member != null && MetricDataTypeEnum.DATE.getIndex().equals(member.getDatatype())) {
                                            val = ConvertUtils.convertToOADate(date);
                                        }
                                    }
                                }
                                else if (!(cell instanceof StyleCell) || !"@".equals(((StyleCell)cell).getFormatter())) {
                                    if (isNotSupportExcelFormat((String)val)){
                                        String vdata = removeAmountSign((String)val);
                                        boolean isNegative = vdata.startsWith("(");
                                        String validateData = vdata.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll(",", "");
                                        if (isNegative) validateData = "-" + validateData;
                                        try {
                                            val = new BigDecimal(validateData);
                                        }
                                        catch (Throwable ignored) {
                                        }
                                    }
                                }
                            }

                            // The listener sees the old and new values. The checks apply in order:
                            // cancel restores the cached value, then a reset value replaces val,
                            // then setValueNull clears it. Each of these marks the cell for
                            // writing back to the UI.
                            boolean needUpdateUi = false;
                            ISpreadContainer spreadContainer = null;
                            if (this.plugin instanceof ISpreadBaseSupport) {
                                CellValueEvent cellValueEvent = new CellValueEvent(cell.getValue(), val, cell);
                                SpreadActionListener.class.cast(this.plugin).cellValueUpdate(cellValueEvent);
                                spreadContainer = ISpreadBaseSupport.class.cast(this.plugin).getspreadContainer();
                                if (cellValueEvent.isCancel()) {
                                    needUpdateUi = true;
                                    val = cell.getValue();
                                } else if (cellValueEvent.getResetValue() != null) {
                                    needUpdateUi = true;
                                    val = cellValueEvent.getResetValue();
                                } else if (cellValueEvent.isSetValueNull()) {
                                    needUpdateUi = true;
                                    val = null;
                                }
                            }
                            // The delete key is row, separator and column joined. It is added when
                            // a cell with a value is cleared and removed when an empty cell gets a
                            // value. This must run before setValue, because both checks compare
                            // against the old cached value.
                            if (val == null && cell.getValue() != null) {
                                ebSpreadManager.getToDeleteData().add(cell.getRow() + ebSpreadManager.getDeleteSepar() + cell.getCol());
                            }
                            if (cell.getValue() == null && val != null) {
                                ebSpreadManager.getToDeleteData().remove(cell.getRow() + ebSpreadManager.getDeleteSepar() + cell.getCol());
                            }
                            // 刷新缓存单元格值
                            cell.setValue(val);
                            // Stamped even when the value did not change, so every processed cell
                            // carries this batch's time.
                            cell.setUserObject("ut", updateTime);
                            // 回写UI页面单元格
                            if (spreadContainer != null && needUpdateUi) {
                                spreadContainer.updateCellValue2(Lists.newArrayList(new ECell[]{cell}));
                            }
                        }
                    }
            }
            // Reached only when the plugin is an IReportModelSupport, because otherwise
            // ebSpreadManager stays null and the method returns early. The flag is "1" if any cell
            // passed the type check, even when its value did not change.
            IReportModelSupport.class.cast(plugin).cacheSpreadManager();
            plugin.getPageCache().put("isValueUpdate", valueUpdated ?"1":"0");
    }

    /**
     * Returns a map holding at most the Metric dimension's member number for a value-area cell.
     * The column partition is checked first, then the row partition, then the whole-report member
     * set. Cells above or left of the value area get an empty map.
     */
    public Map<String, String> getMemberMapByCell(int row, int col, IEbSpreadManager spreadManager) {
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        Map<String, String> allDimMap = new HashMap<>(16);
        if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
            return allDimMap;
        }
        Map<String, CellDimMember> colDimMem = spreadManager.getColpartitionDimMemsByCol(col);
        if (colDimMem != null && colDimMem.containsKey(SysDimensionEnum.Metric.getNumber())) {
            CellDimMember cellDimMember = colDimMem.get(SysDimensionEnum.Metric.getNumber());
            allDimMap.put(SysDimensionEnum.Metric.getNumber(), cellDimMember.getDimMemberNumber());
            return allDimMap;
        }
        Map<String, CellDimMember> rowDimMem = spreadManager.getRowpartitionDimMemsByRow(row);
        if (rowDimMem != null&& rowDimMem.containsKey(SysDimensionEnum.Metric.getNumber())) {
            CellDimMember cellDimMember = rowDimMem.get(SysDimensionEnum.Metric.getNumber());
            allDimMap.put(SysDimensionEnum.Metric.getNumber(), cellDimMember.getDimMemberNumber());
            return allDimMap;
        }
        Map<String, Set<String>> allDimMembers = spreadManager.getAlldimensionWithMembers();

      // Falls back to the first Metric member in the set's iteration order when neither axis
      // carries a Metric member.
      for (Map.Entry<String, Set<String>> entry : allDimMembers.entrySet()) {// 只有度量才支持值变更输入值类型转换
          String dimNumber = entry.getKey();
          if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
              String memNumber = entry.getValue().iterator().next();
              allDimMap.put(dimNumber, memNumber);
          }
      }
        return allDimMap;
    }

    /**
     * Does nothing when there are no invoke params. Bean properties are filled from the
     * "lookupInfo" map, and then r and c are set, so these override any r or c in that map. The
     * plugin's spreadF7LookUpData method is called only when the populated value is non-null.
     */
    public void getLookupData(SpreadEvent event) {
        if (event.getPostData().getInvokeParams() != null) {
            int r = (Integer)event.getPostData().getInvokeParams().get("r");
            int c = (Integer)event.getPostData().getInvokeParams().get("c");
            Map<String, Object> lookupDataInfo = (Map)event.getPostData().getInvokeParams().get("lookupInfo");
            LookUpDataArgs bean = new LookUpDataArgs();
            this.populateValues(bean, lookupDataInfo);
            bean.setR(r);
            bean.setC(c);
            if (bean.getValue() != null) {
                this.callPluginMethod("spreadF7LookUpData", bean);
            }

        }
    }

    /**
     * BeanUtils.populate copies map entries into bean properties with matching names. On failure,
     * the target exception, if any, is logged and the error is rethrown wrapped in a
     * RuntimeException.
     */
    protected void populateValues(Object populateBean, Map<String, ? extends Object> values) {
        try {
            BeanUtils.populate(populateBean, values);
        } catch (InvocationTargetException | IllegalAccessException e) {
            if (e instanceof InvocationTargetException) {
                log.error(((InvocationTargetException)e).getTargetException());
            }
            throw new RuntimeException(e);
        }
    }
}
