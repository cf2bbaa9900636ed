package kd.epm.eb.common;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;
import kd.epm.eb.example.ReportFixture;

import static kd.epm.eb.example.ReportFixture.*;

class ModelRulesTest {
    private static IModelCacheHelper cache;

    @BeforeAll
    static void layModel() {
        cache = model();
    }

    /** Model 320 with Sales under Revenue, and an entity view (id 320900) OrgB > OrgA without Org. */
    private static IModelCacheHelper model() {
        ReportFixture f = new ReportFixture(320);
        save("epm_accountmembertree", 320901L, "number", "Sales", "name", "Sales", "model", 320L,
                "dimension", f.dimensionId(ACCOUNT), "parent", f.memberId(ACCOUNT, "Revenue"));
        save("eb_dimensionview", 320900L, "model", 320L, "number", "OV", "source", "2",
                "dimension", BusinessDataServiceHelper.loadSingle(f.dimensionId(ENTITY), "epm_dimension", "id"));
        f.saveRow("eb_viewmember", "view", 320900L, "memberid", f.memberId(ENTITY, "OrgB"), "parent", 0L);
        f.saveRow("eb_viewmember", "view", 320900L, "memberid", f.memberId(ENTITY, "OrgA"), "parent", f.memberId(ENTITY, "OrgB"));
        return ModelCacheContext.getOrCreate(320L);
    }

    private static String range(IModelCacheHelper cache, String dim, Long view, String number, int range) {
        return cache.getMember(dim, view, number, range).stream().map(Member::getNumber).sorted().collect(Collectors.joining(","));
    }

    @Test
    void modelCacheRangesAndHierarchies() {
        assertEquals("Acc", range(cache, ACCOUNT, null, "Acc", 10));
        assertEquals("Cost,Revenue", range(cache, ACCOUNT, null, "Acc", 20));
        assertEquals("Acc,Cost,Revenue", range(cache, ACCOUNT, null, "Acc", 30));
        assertEquals("Cost,Revenue,Sales", range(cache, ACCOUNT, null, "Acc", 40));
        assertEquals("Acc,Cost,Revenue,Sales", range(cache, ACCOUNT, null, "Acc", 50));
        assertEquals("Cost,Sales", range(cache, ACCOUNT, null, "Acc", 60));
        assertEquals("", range(cache, ACCOUNT, null, "Nope", 50));
        assertEquals("Acc!Revenue!Sales", cache.getMember(ACCOUNT, "Sales").getLongNumber());
        assertFalse(cache.getMember(ACCOUNT, "Revenue").isLeaf());
        assertTrue(cache.getMember(ACCOUNT, "Sales").isLeaf());

        // the view's hierarchy is its own
        assertEquals("Org!OrgA", cache.getMember(ENTITY, "OrgA").getLongNumber());
        assertEquals("OrgB!OrgA", cache.getMember(ENTITY, 320900L, "OrgA").getLongNumber());
        assertTrue(cache.getMember(ENTITY, "OrgB").isLeaf());
        assertFalse(cache.getMember(ENTITY, 320900L, "OrgB").isLeaf());
        assertEquals("OrgA,OrgB", range(cache, ENTITY, 320900L, "OrgB", 50));
        assertNull(cache.getMember(ENTITY, 320900L, "Org"));
    }

    @Test
    void dimensionViewHelper() {
        Map<String, Long> views = new HashMap<>();
        views.put(ENTITY, 320900L);
        views.put(ENTITY + "_A6", 5L);
        assertEquals(Long.valueOf(5L), DimensionViewServiceHelper.getViewId(views, ENTITY, "A6"));
        assertEquals(Long.valueOf(320900L), DimensionViewServiceHelper.getViewId(views, ENTITY, "A1"));
        assertEquals(Long.valueOf(320900L), DimensionViewServiceHelper.getViewId(views, ENTITY, null));
        assertFalse(DimensionViewServiceHelper.isLeaf(cache, views, true, ENTITY, "OrgB", null));
        assertTrue(DimensionViewServiceHelper.isLeaf(cache, views, true, ENTITY, "Org", null));
        assertFalse(DimensionViewServiceHelper.isLeaf(cache, views, false, ACCOUNT, "Cost", null));
    }

    @Test
    void adjustKeys() {
        Map<String, String> map = new HashMap<>();
        map.put(VERSION, "None");
        map.put(ENTITY, "OrgA");
        map.put("Project", "None");
        map.put("Channel", "Web");
        String json = AdjustUtil.toJsonString(map);
        assertEquals("{\"Channel\":\"Web\",\"Entity\":\"OrgA\",\"Project\":\"None\",\"Version\":\"None\"}", json);
        assertEquals(map, AdjustUtil.parseMap(json));
        assertTrue(AdjustUtil.parseMap("{not json").isEmpty());
        map.remove("Project");
        assertEquals(map, AdjustUtil.removeUserdefinedNoneDimens(AdjustUtil.parseMap(json), cache));
    }

    @Test
    void datesAndPositions() throws Exception {
        for (String ok : new String[]{"2026-03-31", "2026/3/1", " 2026-03-31 10:20 ", "2026-03-31 10:20:30"}) {
            assertNotNull(StringUtils.isDate(ok), ok);
        }
        for (String bad : new String[]{"2026-02-30", "2026-03/31", "2026.03.31", "2026-03-31x", "31-03-2026", "", null}) {
            assertNull(StringUtils.isDate(bad), bad);
        }
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-03-31 10:20"), StringUtils.isDate("2026-03-31 10:20"));
        assertEquals(46112.0, ConvertUtils.convertToOADate(StringUtils.isDate("2026-03-31")), 1e-9);
        assertEquals(25569.75, ConvertUtils.convertToOADate(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("1970-01-01 18:00")), 1e-9);
        assertEquals("A1", ExcelUtils.xy2Pos(0, 0));
        assertEquals("Z1", ExcelUtils.xy2Pos(25, 0));
        assertEquals("AA1", ExcelUtils.xy2Pos(26, 0));
        assertEquals("AZ10", ExcelUtils.xy2Pos(51, 9));
        assertEquals("ZZ1", ExcelUtils.xy2Pos(701, 0));
    }
}
