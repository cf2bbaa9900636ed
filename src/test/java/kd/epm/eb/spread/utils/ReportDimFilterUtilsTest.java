/*
 * Exercises ReportDimFilterUtils on ReportFixture models: hiding the rows and columns of dynamic
 * and fixed reports that a member filter rejects, building the default filter and its page-cache
 * copy, resolving conditions with member properties, views and read permissions into member
 * numbers, and building QFilters with getFilterId over a template's members. A filter is a map
 * from dimension number to a list of MemberCondition, built with cond, prop and filter. Several
 * filters in one list are alternatives. Hidden rows and columns are read back from the Spread that
 * the utilities write to.
 */
package kd.epm.eb.spread.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IPageCache;
import kd.bos.form.spread.Spread;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebBusiness.template.model.Dimension;
import kd.epm.eb.ebBusiness.template.model.Member;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.example.ReportFixture;
import kd.epm.eb.spread.baseplugin.ReportPlugin;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.RowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;

import static kd.epm.eb.example.ReportFixture.*;

class ReportDimFilterUtilsTest {

    /**
     * Builds a plain condition whose first two arguments are both the member number. The
     * assertions below pin range 10 to the member alone, 50 to the member with its subtree, and 20
     * on Acc to Cost and Revenue.
     */
    private static MemberCondition cond(String number, int range) {
        return new MemberCondition(number, number, "", String.valueOf(range));
    }

    /**
     * A property condition whose id carries the property value. It is matched against the
     * propvalue rows that viewModel saves (7 on Revenue and Cost, 8 on Org and OrgB), so prop(9)
     * matches nothing.
     */
    private static MemberCondition prop(long propValue) {
        MemberCondition c = new MemberCondition();
        c.setProp(true);
        c.setId(String.valueOf(propValue));
        return c;
    }

    /**
     * Takes (dimension, condition) pairs. A repeated dimension appends to the same list, as in the
     * combined Acc and prop(7) case, and the LinkedHashMap keeps the given order. An odd count of
     * arguments throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, List<MemberCondition>> filter(Object... dimConds) {
        Map<String, List<MemberCondition>> map = new LinkedHashMap<>();
        for (int i = 0; i < dimConds.length; i += 2) {
            map.computeIfAbsent((String) dimConds[i], k -> new ArrayList<>()).add((MemberCondition) dimConds[i + 1]);
        }
        return map;
    }

    /**
     * A new Spread on each call, so the hidden rows and columns of one case never carry into the
     * next; "OrgA" is passed as the current entity.
     */
    private static Spread hideDynamic(EbSpreadManager manager, List<Map<String, List<MemberCondition>>> filters) {
        Spread spread = new Spread("report");
        ReportDimFilterUtils.handleDynamicReportProcessFilterHidden(manager, filters, new SpreadContainer(spread), "OrgA");
        return spread;
    }

    @Test
    void dynamicReportHidesRowsAndColumnsOutsideTheFilter() {
        ReportFixture f = new ReportFixture(300);
        // Acc with range 50 keeps Revenue, Cost and Acc; Amount alone keeps column 1
        Spread spread = hideDynamic(f.dynamicReport(), Collections.singletonList(filter(ACCOUNT, cond("Acc", 50), METRIC, cond("Amount", 10))));
        assertEquals(Collections.emptyList(), spread.getHiddenRows());
        assertEquals(Arrays.asList(2), spread.getHiddenCols());
        // Revenue's subtree is itself: Cost (row 2) and Acc (row 3) go
        spread = hideDynamic(f.dynamicReport(), Collections.singletonList(filter(ACCOUNT, cond("Revenue", 50))));
        assertEquals(Arrays.asList(2, 3), spread.getHiddenRows());
        assertEquals(Collections.emptyList(), spread.getHiddenCols());
        // the maps are alternatives: a row stays when one of them accepts it
        spread = hideDynamic(f.dynamicReport(), Arrays.asList(filter(ACCOUNT, cond("Revenue", 10)), filter(ACCOUNT, cond("Acc", 10))));
        assertEquals(Arrays.asList(2), spread.getHiddenRows());
    }

    @Test
    void fixedReportHidesRowsCellWiseAndWholeAreasByPageView() {
        ReportFixture f = new ReportFixture(302);
        EbSpreadManager manager = f.fixedReport();
        // Area 0 is the A1:C4 area that the plug-in case below repartitions. The rows and cols
        // sets are filled by the call and read afterwards.
        MultiAreaManager area = manager.getMultiAreaManager().get(0);
        Set<Integer> rows = new HashSet<>();
        Set<Integer> cols = new HashSet<>();
        Spread spread = new Spread("report");
        ReportDimFilterUtils.handleFixReportProcessFilterHidden(area, Collections.singletonList(Collections.singletonMap(ACCOUNT,
                Collections.singleton("Revenue"))), "col", new SpreadContainer(spread), 0, rows, cols);
        // With only Revenue accepted, rows 2 and 3 are collected and no column is.
        assertEquals(new HashSet<>(Arrays.asList(2, 3)), rows);
        assertEquals(Collections.emptySet(), cols);

        // the floating area's value start is its float column 0: Amount's column 1 stays, DueDate's goes
        cols.clear();
        ReportDimFilterUtils.handleFixReportProcessFilterHidden(manager.getMultiAreaManager().get(1), Collections.singletonList(
                Collections.singletonMap(METRIC, Collections.singleton("Amount"))), "col", new SpreadContainer(spread), 0, rows, cols);
        assertEquals(Collections.singleton(2), cols);

        // through the plug-in: the floating area (A6:C8) stands on OrgB, outside OrgA's subtree,
        // and A1:C4 has OrgB, OrgA across its value columns 1 and 2
        area.setColpartitionDims(new ArrayList<>(Collections.singletonList(ENTITY)));
        area.setColHeaders(new ArrayList<>(Collections.singletonList(new HeaderInfo("Dimension", ENTITY))));
        area.setColpartitionDimMems(new ArrayList<>(Arrays.asList(Collections.singletonList(new CellDimMember(ENTITY, "OrgB")),
                Collections.singletonList(new CellDimMember(ENTITY, "OrgA")))));
        manager.getMultiAreaManager().get(1).getAreaPageViewDims().put(ENTITY, new PageViewDimMember("OrgB"));
        TemplateModel template = f.template(2);
        template.setFilterDims(new ArrayList<>(Collections.singletonList(ENTITY)));
        // Opening the report through the plug-in runs the hiding itself; the outcome is read from
        // the plug-in's Spread.
        ReportPlugin plugin = ReportFixture.open(new ReportPlugin(), manager, template, false);
        // Rows 2 and 3 are not hidden in this run, unlike in the direct call on area 0.
        assertEquals(Arrays.asList(5, 6, 7), spread(plugin).getHiddenRows());
        assertEquals(Arrays.asList(1), spread(plugin).getHiddenCols());
    }

    @Test
    void defaultFilter() {
        ReportFixture f = new ReportFixture(303);
        IPageCache cache = new FormView(new FormShowParameter()).getPageCache();
        // The page-cache key is the process id followed by "filterMemberCache". It is seeded with
        // "x" to see what getDefaultFilter does with a stale entry.
        String key = f.processId + "filterMemberCache";
        TemplateModel template = f.template(1);
        cache.put(key, "x");
        // With stored value "x" and template(1) unchanged, the result is empty and the cached
        // entry is removed.
        assertTrue(ReportDimFilterUtils.getDefaultFilter("x", ModelCacheContext.getOrCreate(f.modelId), "OrgA", template, cache, f.processId, null).isEmpty());
        assertNull(cache.get(key));

        // With Entity and Account as filter dimensions, the stored Account condition is kept. A
        // default Entity condition is added under Entity + "$default", built from entity "Org",
        // range 50, view id 77 and Org's member id.
        template.setFilterDims(new ArrayList<>(Arrays.asList(ENTITY, ACCOUNT)));
        String stored = ObjectSerialUtil.toByteSerialized(new HashMap<>(filter(ACCOUNT, cond("Cost", 10))));
        Map<String, List<MemberCondition>> got = ReportDimFilterUtils.getDefaultFilter(stored,
                ModelCacheContext.getOrCreate(f.modelId), "Org", template, cache, f.processId, 77L);
        assertEquals("Cost", got.get(ACCOUNT).get(0).getNumber());
        MemberCondition def = got.get(ENTITY + "$default").get(0);
        assertEquals("Org", def.getNumber());
        assertEquals("50", def.getRange());
        assertEquals("77", def.getViewId());
        assertEquals(String.valueOf(f.memberId(ENTITY, "Org")), def.getId());
        // The cache then holds the serialized result, with the same keys: Account and the $default
        // entry.
        assertEquals(got.keySet(), ((Map<?, ?>) ObjectSerialUtil.deSerializedBytes(cache.get(key))).keySet());
        // an entity filter of the user's own is left alone
        stored = ObjectSerialUtil.toByteSerialized(new HashMap<>(filter(ENTITY, cond("OrgB", 10))));
        // Account is absent from this stored map, so the result holds Entity alone, with no
        // $default key.
        assertEquals(Collections.singleton(ENTITY), ReportDimFilterUtils.getDefaultFilter(stored,
                ModelCacheContext.getOrCreate(f.modelId), "Org", template, cache, f.processId, null).keySet());
    }

    /** An entity view (id model*1000+900) OrgA > OrgB, member properties, read permissions on Account. */
    private static ReportFixture viewModel(long modelId) {
        ReportFixture f = new ReportFixture(modelId);
        DynamicObject dim = BusinessDataServiceHelper.loadSingle(f.dimensionId(ENTITY), "epm_dimension", "id");
        // For model 304 the view id is 304900; for 305 it is 305900, the id that
        // filterIdOverTheTemplatesMembers maps at Entity_A1.
        long view = modelId * 1000 + 900;
        save("eb_dimensionview", view, "model", modelId, "number", "OV", "dimension", dim, "source", "2");
        // OrgA is the view's root (parent 0) and OrgB its only child; Org is not in this view.
        f.saveRow("eb_viewmember", "view", view, "memberid", f.memberId(ENTITY, "OrgA"), "parent", 0L);
        f.saveRow("eb_viewmember", "view", view, "memberid", f.memberId(ENTITY, "OrgB"), "parent", f.memberId(ENTITY, "OrgA"));
        for (String[] p : new String[][]{{ACCOUNT, "Revenue", "7"}, {ACCOUNT, "Cost", "7"}, {ENTITY, "Org", "8"}, {ENTITY, "OrgB", "8"}}) {
            f.saveRow("eb_memberprop", "dimension", p[0], "member", p[1], "propvalue", Long.valueOf(p[2]));
        }
        // Cost gets no permission row, which is why it drops out under read control below.
        f.saveRow("eb_memberperm", "dimension", ACCOUNT, "member", "Revenue", "perm", "read");
        f.saveRow("eb_memberperm", "dimension", ACCOUNT, "member", "Acc", "perm", "write");
        return f;
    }

    private static Map<String, Set<String>> resolve(ReportFixture f, String entity, Map<String, List<MemberCondition>> filter) {
        List<Map<String, Set<String>>> out = new ArrayList<>();
        // Adds one map per resolved filter to out, from dimension number to member numbers. With
        // one filter in, the first map is returned, or null when none came back.
        ReportDimFilterUtils.resolveFilterMember(Collections.singletonList(filter), MemberPropCacheService.getOrCreate(f.modelId),
                ModelCacheContext.getOrCreate(f.modelId), out, f.bizModelId, entity, null);
        return out.isEmpty() ? null : out.get(0);
    }

    @Test
    void resolveFilterMemberWithPropertiesAndPermissions() {
        ReportFixture f = viewModel(304);
        // Account is read-controlled (Revenue read, Acc write): Cost drops out of the property and the subtree
        assertEquals(Collections.singleton("Revenue"), resolve(f, null, filter(ACCOUNT, prop(7))).get(ACCOUNT));
        assertEquals(new HashSet<>(Arrays.asList("Acc", "Revenue")), resolve(f, null, filter(ACCOUNT, cond("Acc", 50))).get(ACCOUNT));
        // Acc 50 alone gives Acc and Revenue, and prop(7) alone gives Revenue. Both under Account
        // give Revenue, so the two conditions narrow each other rather than add up.
        assertEquals(Collections.singleton("Revenue"), resolve(f, null, filter(ACCOUNT, cond("Acc", 50), ACCOUNT, prop(7))).get(ACCOUNT));
        // entity properties are narrowed to the current entity's subtree in the entity views
        assertEquals(new HashSet<>(Arrays.asList("Org", "OrgB")), resolve(f, null, filter(ENTITY, prop(8))).get(ENTITY));
        // Under the $default key the result is still keyed by plain Entity.
        assertEquals(Collections.singleton("OrgB"), resolve(f, "OrgA", filter(ENTITY + "$default", prop(8))).get(ENTITY));
        // No member has value 9: the key is present with an empty set, not missing.
        assertEquals(Collections.emptySet(), resolve(f, null, filter(ENTITY, prop(9))).get(ENTITY));
    }

    private static TemplateModel dynamicTemplate(ReportFixture f, String dim, String number, int scope) {
        // One row partition with one dimension entry holding one member. Scope takes the same
        // values as the cond ranges.
        Dimension d = new Dimension();
        d.setNumber(dim);
        Member m = new Member();
        m.setNumber(number);
        m.setScope(scope);
        RowColPartition partition = new RowColPartition();
        partition.getRowColDimensionEntries().add(new RowColDimensionEntry(d, Collections.<IDimensionMember>singletonList(m)));
        TemplateModel template = f.template(1);
        template.getRowPartition().add(partition);
        return template;
    }

    private static Set<String> numbers(ReportFixture f, String entity, List<QFilter> filters) {
        Set<String> result = new TreeSet<>();
        // Only the first QFilter is used, ANDed with the model id; an empty list throws
        // IndexOutOfBoundsException. The TreeSet sorts the numbers for comparison.
        QFilter model = new QFilter("model", "=", f.modelId).and(filters.get(0));
        for (DynamicObject row : QueryServiceHelper.query(entity, "number", model.toArray())) {
            result.add(row.getString("number"));
        }
        return result;
    }

    @Test
    void filterIdOverTheTemplatesMembers() {
        ReportFixture f = viewModel(305);
        EbSpreadManager manager = f.dynamicReport();
        // Entity + "_A1" maps to 305900, viewModel(305)'s view, so OrgA's subtree is read from
        // that view.
        manager.setDimemsionViews(new HashMap<>(Collections.singletonMap(ENTITY + "_A1", 305900L)));
        Map<String, Long> current = Collections.singletonMap(ENTITY, f.memberId(ENTITY, "OrgA"));
        // Org's subtree narrowed to OrgA's: OrgA itself, and OrgB below it in the area's view
        List<QFilter> filters = ReportDimFilterUtils.getFilterId(null, ENTITY, current, dynamicTemplate(f, ENTITY, "Org", 50), manager, f.processId, "report");
        assertEquals(new TreeSet<>(Arrays.asList("OrgA", "OrgB")), numbers(f, "epm_entitymembertree", filters));
        // The template holds only Entity, so asking for Version gives null instead of a filter.
        assertNull(ReportDimFilterUtils.getFilterId(null, VERSION, current, dynamicTemplate(f, ENTITY, "Org", 50), manager, f.processId, "report"));

        // a report variable stands for its member
        f.saveRow("eb_reportvar", "process", f.processId, "number", "X", "dimension", ACCOUNT, "member", "Acc");
        filters = ReportDimFilterUtils.getFilterId(null, ACCOUNT, null, dynamicTemplate(f, ACCOUNT, "$X", 20), manager, f.processId, "report");
        // Scope 20 on Acc yields Cost and Revenue, without Acc itself.
        assertEquals(new TreeSet<>(Arrays.asList("Cost", "Revenue")), numbers(f, "epm_accountmembertree", filters));
        // No eb_reportvar row exists for Y, so getFilterId throws.
        assertThrows(ReportVar.VarException.class, () -> ReportDimFilterUtils.getFilterId(null, ACCOUNT, null,
                dynamicTemplate(f, ACCOUNT, "$Y", 10), manager, f.processId, "report"));

        // a metric of the template that the model does not hold is left out
        TemplateModel metrics = f.template(1);
        RowColPartition partition = new RowColPartition();
        // Gone and Amount go in as metric members of one row partition.
        for (String number : new String[]{"Gone", "Amount"}) {
            Member metric = new Member();
            metric.setNumber(number);
            partition.getMetricDimMmebers().add(metric);
        }
        metrics.getRowPartition().add(partition);
        filters = ReportDimFilterUtils.getFilterId(null, METRIC, null, metrics, manager, f.processId, "report");
        assertEquals(Collections.singleton("Amount"), numbers(f, SysDimensionEnum.Metric.getMemberTreemodel(), filters));
    }
}
