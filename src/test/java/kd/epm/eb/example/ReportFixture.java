package kd.epm.eb.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.baseplugin.ReportPlugin;
import kd.epm.eb.spread.template.TemplateBaseInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.Sheet;

/**
 * A small budget model laid down in the data store, and reports over it opened the way the
 * platform opens them. Each fixture has its own model id, so the per-model caches never mix.
 * Ids: model * 1000 + n.
 */
public class ReportFixture {
    /**
     * Dimension numbers come from SysDimensionEnum, and dimension() and memberRow() pass them back
     * to SysDimensionEnum.valueOf. valueOf throws IllegalArgumentException if a number is not also
     * the name of an enum constant.
     */
    public static final String ENTITY = SysDimensionEnum.Entity.getNumber();
    public static final String ACCOUNT = SysDimensionEnum.Account.getNumber();
    public static final String PERIOD = SysDimensionEnum.BudgetPeriod.getNumber();
    public static final String VERSION = SysDimensionEnum.Version.getNumber();
    public static final String DATATYPE = SysDimensionEnum.DataType.getNumber();
    public static final String AUDITTRAIL = SysDimensionEnum.AuditTrail.getNumber();
    public static final String CURRENCY = SysDimensionEnum.Currency.getNumber();
    public static final String CHANGETYPE = SysDimensionEnum.ChangeType.getNumber();
    public static final String METRIC = SysDimensionEnum.Metric.getNumber();
    public static final String APP_ID = "eb";

    public final long modelId;
    public final long bizModelId;
    public final long processId;
    private final Map<String, Long> dimIds = new HashMap<>();
    private final Map<String, Long> memberIds = new HashMap<>();
    /**
     * Counter for id(). Ids stay apart from other fixtures only while one fixture hands out fewer
     * than 1000. For example, model 1 at next = 1001 would give 2001, the first id of model 2.
     */
    private int next = 1;

    /**
     * Lays down the model: the dimensions and members below, one business model and one report
     * process. Nothing is locked yet.
     */
    public ReportFixture(long modelId) {
        this.modelId = modelId;
        // These two take the first ids of the fixture: for model 1 they are 1001 and 1002.
        this.bizModelId = id();
        this.processId = id();
        save("eb_businessmodel", bizModelId, "model", modelId);
        save("eb_reportprocess", processId, "model", modelId, "rptschemeclosed", false);
        // Pairs are number, parent. A parent must come earlier in the same call, because its id is
        // looked up when the child is saved. An unknown parent unboxes null and throws
        // NullPointerException.
        dimension(ENTITY, "Org", null, "OrgA", "Org", "OrgB", "Org");
        dimension(ACCOUNT, "Acc", null, "Revenue", "Acc", "Cost", "Acc");
        dimension(PERIOD, "FY2026", null, "M01", "FY2026", "M02", "FY2026");
        dimension(VERSION, "V1", null, "ACTUAL", null);
        dimension(DATATYPE, "Budget", null, "Actual", null);
        dimension(AUDITTRAIL, "EntityInput", null, "Decompose", null);
        dimension(CURRENCY, "CNY", null);
        dimension(CHANGETYPE, "CurrentPeriod", null, "ActualChanges", null);
        dimension(METRIC, "Amount", null, "DueDate", null);
        // the store hands out its own rows, so setting a field changes the stored member
        memberRow(AUDITTRAIL, "Decompose").set("use", "40");
        // Must be set before any report reads the model. The tests show DueDate's setting makes a
        // posted date become a number, while Amount keeps the text.
        memberRow(METRIC, "Amount").set("datatype", "2");
        memberRow(METRIC, "DueDate").set("datatype", "4");
    }

    private long id() {
        return modelId * 1000 + next++;
    }

    /**
     * A dimension with its members given as number, parent number pairs (null parent = top).
     */
    private void dimension(String number, String... membersAndParents) {
        long dimId = id();
        dimIds.put(number, dimId);
        String memberEntity = SysDimensionEnum.valueOf(number).getMemberTreemodel();
        save("epm_dimension", dimId, "number", number, "name", number, "model", modelId,
                "membermodel", memberEntity, "fieldmapped", number.toLowerCase());
        for (int i = 0; i < membersAndParents.length; i += 2) {
            String parent = membersAndParents[i + 1];
            long memberId = id();
            // Key is "dimension|member". A member number repeated in one dimension replaces the
            // earlier id.
            memberIds.put(number + "|" + membersAndParents[i], memberId);
            save(memberEntity, memberId, "number", membersAndParents[i], "name", membersAndParents[i] + " name",
                    "model", modelId, "dimension", dimId, "parent", parent == null ? 0L : memberIds.get(number + "|" + parent));
        }
    }

    public long memberId(String dim, String number) {
        // An unknown dimension or member unboxes null and throws NullPointerException.
        return memberIds.get(dim + "|" + number);
    }

    public long dimensionId(String dim) {
        return dimIds.get(dim);
    }

    /**
     * The stored row of a member, to change a field of it before the model is first read.
     */
    public DynamicObject memberRow(String dim, String number) {
        return BusinessDataServiceHelper.loadSingle(memberId(dim, number), SysDimensionEnum.valueOf(dim).getMemberTreemodel(), "id");
    }

    /**
     * Saves a row of an entity: its id, then property name, value pairs.
     */
    public static DynamicObject save(String entity, Object id, Object... values) {
        // values come as name, value pairs: an odd count throws ArrayIndexOutOfBoundsException,
        // and a name that is not a String throws ClassCastException.
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        row.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        BusinessDataServiceHelper.save(row);
        return row;
    }

    /**
     * Saves a row with a fresh id of this model, the model field set.
     */
    public DynamicObject saveRow(String entity, Object... values) {
        DynamicObject row = save(entity, id(), values);
        row.set("model", modelId);
        return row;
    }

    /**
     * A write lock on the data of this entity, period, version, data type and account (null = any).
     */
    public void dataLock(String entity, String period, String version, String dataType, String account) {
        saveRow("eb_bgmddatalock", "bizmodel", bizModelId, "entity", entity, "budgetperiod", period,
                "version", version, "datatype", dataType, "account", account);
    }

    /**
     * An approval bill of the report process in the given status (A saved, B submitted, C audited).
     */
    public void approveBill(String billStatus) {
        saveRow("eb_approvebill", "reportprocess", processId, "appid", APP_ID, "billstatus", billStatus);
    }

    /**
     * A decompose adjustment in use on the given members, in both the store and the SQL table.
     */
    public void adjustRecord(String... dimMemberPairs) {
        // A TreeMap keeps the pairs in dimension-number order, so the map built for the JSON does
        // not depend on the order the pairs are given in. A dimension given twice keeps its last
        // member.
        Map<String, String> members = new java.util.TreeMap<>();
        for (int i = 0; i < dimMemberPairs.length; i += 2) {
            members.put(dimMemberPairs[i], dimMemberPairs[i + 1]);
        }
        Map<String, String> sorted = members;
        DynamicObject row = saveRow("eb_decomposeadjust", "state", "1", "hashcode", sorted.hashCode(),
                "dimensionjson", kd.epm.eb.common.utils.adjustdecompose.AdjustUtil.toJsonString(sorted), "md5", "");
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            // One column per dimension, named the same way as "fieldmapped" in dimension().
            row.set(e.getKey().toLowerCase(), memberId(e.getKey(), e.getValue()));
        }
        DynamicObjectCollection sub = new DynamicObjectCollection();
        DynamicObject type = new DynamicObject(new DynamicObjectType("eb_decomposeadjustsub"));
        type.set("type", "1");
        sub.add(type);
        row.set("eb_decomposeadjustsub", sub);
        // Saved a second time, because the member columns and the sub entries are set after
        // saveRow has already saved the row.
        BusinessDataServiceHelper.save(row);
        // The SQL row reuses the store id. Entity, Account, AuditTrail and Version must all be
        // among the pairs, otherwise memberId throws NullPointerException.
        DB.update("insert into t_eb_decomposeadjust (fid, fmodel, fentity, faccount, faudittrail, fversion) values (?, ?, ?, ?, ?, ?)",
                row.getLong("id"), modelId, memberId(ENTITY, members.get(ENTITY)), memberId(ACCOUNT, members.get(ACCOUNT)),
                memberId(AUDITTRAIL, members.get(AUDITTRAIL)), memberId(VERSION, members.get(VERSION)));
    }

    /**
     * The page members both reports are opened on.
     */
    public Map<String, PageViewDimMember> pageView() {
        // Account and Metric are left out because the reports place them on the rows and columns.
        // The LinkedHashMap keeps the page dimensions in this order.
        Map<String, PageViewDimMember> page = new LinkedHashMap<>();
        page.put(ENTITY, new PageViewDimMember("OrgA"));
        page.put(PERIOD, new PageViewDimMember("M01"));
        page.put(VERSION, new PageViewDimMember("V1"));
        page.put(DATATYPE, new PageViewDimMember("Budget"));
        page.put(AUDITTRAIL, new PageViewDimMember("EntityInput"));
        page.put(CURRENCY, new PageViewDimMember("CNY"));
        page.put(CHANGETYPE, new PageViewDimMember("CurrentPeriod"));
        return page;
    }

    private EbSpreadManager manager() {
        EbSpreadManager manager = new EbSpreadManager();
        manager.setModelId(modelId);
        manager.setBusModelid(bizModelId);
        manager.setProcessId(processId);
        // The same process id serves as both the process and the report process.
        manager.setReportProcessId(processId);
        manager.setPageViewDims(pageView());
        return manager;
    }

    public TemplateModel template(int templateType) {
        TemplateBaseInfo info = new TemplateBaseInfo();
        // Each call uses a fresh id, so every template counts against the fixture's 1000 ids.
        info.setId(id());
        info.setBizModel(bizModelId);
        info.setTemplatetype(templateType);
        TemplateModel template = new TemplateModel();
        template.setModelId(modelId);
        template.setTemplateBaseInfo(info);
        return template;
    }

    /**
     * A dynamic report: Account on the rows (Revenue, Cost, then the parent Acc), Metric on the
     * columns (Amount, DueDate). Sheet row 0 and column 0 hold the headers.
     */
    public EbSpreadManager dynamicReport() {
        Sheet sheet = new Sheet();
        // Value cells and dimension members both start at row 1 and column 1, leaving row 0 and
        // column 0 for the headers.
        sheet.setValueAreaRowStart(1);
        sheet.setValueAreaColStart(1);
        sheet.setDimRowStart(1);
        sheet.setDimColStart(1);
        List<String> accounts = Arrays.asList("Revenue", "Cost", "Acc");
        List<String> metrics = Arrays.asList("Amount", "DueDate");
        // One line more than there are members, with index 0 left null for the header line. The
        // copy into an ArrayList is needed because set cannot be called on an nCopies list.
        List<List<CellDimMember>> rowMems = new ArrayList<>(Collections.nCopies(accounts.size() + 1, (List<CellDimMember>) null));
        List<List<CellDimMember>> colMems = new ArrayList<>(Collections.nCopies(metrics.size() + 1, (List<CellDimMember>) null));
        for (int i = 0; i < accounts.size(); i++) {
            sheet.getECell(i + 1, 0).setValue(accounts.get(i));
            rowMems.set(i + 1, Collections.singletonList(cellMember(ACCOUNT, accounts.get(i))));
        }
        for (int j = 0; j < metrics.size(); j++) {
            sheet.getECell(0, j + 1).setValue(metrics.get(j));
            colMems.set(j + 1, Collections.singletonList(cellMember(METRIC, metrics.get(j))));
        }
        // The header loops touch only row 0 and column 0. This reaches the bottom-right value cell
        // (3,2), Acc by DueDate, which the tests use as a StyleCell.
        sheet.getECell(accounts.size(), metrics.size());
        EBook book = new EBook();
        book.addSheet(sheet);
        EbSpreadManager manager = manager();
        manager.setEbook(book);
        manager.setRowpartitionDims(new ArrayList<>(Collections.singletonList(ACCOUNT)));
        manager.setColpartitionDims(new ArrayList<>(Collections.singletonList(METRIC)));
        manager.setRowpartitionDimMems(rowMems);
        manager.setColpartitionDimMems(colMems);
        return manager;
    }

    /**
     * A fixed report of two areas. A1:C4 has Metric (Amount, DueDate) in row 0 and Account
     * (Revenue, Cost, Acc) in column 0. A6:C8 floats Account along its rows: its headers are
     * Metric in row 5, and its column 0 holds the float cells members are pasted into.
     */
    public EbSpreadManager fixedReport() {
        // RangeModel takes start column, start row, end column, end row: (0,0,2,3) is A1:C4.
        // Values start at sheet row 1, column 1, so sheet (3,2) is data cell (2,1).
        MultiAreaManager fixed = area(new RangeModel(0, 0, 2, 3), 1, 1);
        fixed.setRowpartitionDimMems(members(ACCOUNT, "Revenue", "Cost", "Acc"));
        fixed.setColpartitionDimMems(members(METRIC, "Amount", "DueDate"));
        // A6:C8 with values from sheet row 6, column 0. Column 0 is inside the value area so that
        // pastes into the float cells reach data column 0.
        MultiAreaManager floating = area(new RangeModel(0, 5, 2, 7), 6, 0);
        List<List<CellDimMember>> floatCols = members(METRIC, "Amount", "DueDate");
        // Data column 0 holds the float member cells, not a metric, so Amount and DueDate line up
        // with data columns 1 and 2.
        floatCols.add(0, null);
        floating.setColpartitionDimMems(floatCols);
        // Data rows 0 and 1 are sheet rows 6 and 7. Their row members stay unset until a member is
        // pasted.
        for (int row = 0; row < 2; row++) {
            floating.getData().getDataSheet().getECell(row, 0).setFloatCell(true);
        }
        EbSpreadManager manager = manager();
        manager.setMultiAreaManager(new ArrayList<>(Arrays.asList(fixed, floating)));
        return manager;
    }

    private static MultiAreaManager area(RangeModel range, int valueRow, int valueCol) {
        MultiAreaManager area = new MultiAreaManager();
        area.setAreaRange(range);
        area.setValueAreaStart(new MultiAreaManager.ValueArea(valueRow, valueCol));
        area.setRowpartitionDims(new ArrayList<>(Collections.singletonList(ACCOUNT)));
        area.setColpartitionDims(new ArrayList<>(Collections.singletonList(METRIC)));
        area.setRowHeaders(new ArrayList<IHeaderInfo>(Collections.singletonList(new HeaderInfo("Dimension", ACCOUNT))));
        area.setColHeaders(new ArrayList<IHeaderInfo>(Collections.singletonList(new HeaderInfo("Dimension", METRIC))));
        return area;
    }

    private List<List<CellDimMember>> members(String dim, String... numbers) {
        List<List<CellDimMember>> lines = new ArrayList<>();
        for (String number : numbers) {
            // Both the lines and the outer list are mutable ArrayLists; fixedReport relies on the
            // outer one for add(0, null).
            lines.add(new ArrayList<>(Collections.singletonList(cellMember(dim, number))));
        }
        return lines;
    }

    /**
     * A header member; Acc and the other parents are not leaves.
     */
    private static CellDimMember cellMember(String dim, String number) {
        CellDimMember member = new CellDimMember(dim, number);
        // Of the members used as headers, only Acc is a parent, so it is the only one marked
        // non-leaf.
        member.setIsleaf(!"Acc".equals(number));
        return member;
    }

    /**
     * Opens a report as the platform does: a form with a spread control, the report left in the
     * page cache, then the plug-in's registerListener and afterBindData.
     */
    public static <T extends AbstractReportPlugin> T open(T plugin, EbSpreadManager manager, TemplateModel template, boolean lockAllReport) {
        FormShowParameter parentParameter = new FormShowParameter();
        parentParameter.setAppId(APP_ID);
        FormView view = new FormView(new FormShowParameter());
        // The app id is set on the parent view's show parameter, and eb_approvebill rows are saved
        // with the same APP_ID.
        view.setParentView(new FormView(parentParameter));
        view.addControl(AbstractReportPlugin.SPREAD_KEY, new Spread(AbstractReportPlugin.SPREAD_KEY));
        // The plug-in reads the manager back from this cache entry, so a new plug-in set on the
        // same view sees the edits made so far.
        view.getPageCache().put(AbstractReportPlugin.CACHE_SPREAD_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
        view.getPageCache().put(AbstractReportPlugin.CACHE_TEMPLATE_MODEL, ObjectSerialUtil.toByteSerialized(template));
        // Stored as the text "true" or "false".
        view.getPageCache().put(AbstractReportPlugin.CACHE_LOCK_ALL_REPORT, String.valueOf(lockAllReport));
        plugin.setView(view);
        EventObject event = new EventObject(plugin);
        // Listeners first, then binding. The example reads the cell styles sent to the spread
        // control only after afterBindData.
        plugin.registerListener(event);
        plugin.afterBindData(event);
        return plugin;
    }

    public ReportPlugin openDynamic() {
        return open(new ReportPlugin(), dynamicReport(), template(1), false);
    }

    public ReportPlugin openFixed() {
        return open(new ReportPlugin(), fixedReport(), template(2), false);
    }

    public static Spread spread(AbstractReportPlugin plugin) {
        return plugin.getView().getControl(AbstractReportPlugin.SPREAD_KEY);
    }

    /**
     * Posts cell values from the client: row, column, value triples.
     */
    public static void postValues(AbstractReportPlugin plugin, Object... rowColValues) {
        List<LinkedHashMap<String, Object>> values = new ArrayList<>();
        // Values are passed on exactly as given, null and Boolean included. A trailing incomplete
        // triple throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < rowColValues.length; i += 3) {
            LinkedHashMap<String, Object> value = new LinkedHashMap<>();
            value.put("r", rowColValues[i]);
            value.put("c", rowColValues[i + 1]);
            value.put("v", rowColValues[i + 2]);
            values.add(value);
        }
        SpreadPostDataInfo data = new SpreadPostDataInfo();
        data.setValues(values);
        spread(plugin).invoke("updateCellValue", data);
    }

    /**
     * Posts a client call with invoke parameters.
     */
    public static void postInvoke(AbstractReportPlugin plugin, String method, Map<String, Object> params) {
        SpreadPostDataInfo data = new SpreadPostDataInfo();
        data.setInvokeParams(params);
        spread(plugin).invoke(method, data);
    }

    /**
     * The sheet as text: each cell's value, with "*" after a locked cell.
     */
    public static String print(ISheet sheet) {
        StringBuilder out = new StringBuilder();
        for (int row = 0; row < sheet.getRealMaxRows(); row++) {
            for (int col = 0; col < sheet.getRealMaxCols(); col++) {
                ECell cell = sheet.getECell(row, col);
                // Only a StyleCell carries a lock, so any other cell prints as unlocked.
                boolean locked = cell instanceof kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell
                        && ((kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell) cell).isLocked();
                // Padded to 16 characters but never cut, so a longer value shifts the rest of its
                // row.
                out.append(String.format("%-16s", (cell.getValue() == null ? "" : cell.getValue()) + (locked ? "*" : "")));
            }
            out.append('\n');
        }
        return out.toString();
    }
}
