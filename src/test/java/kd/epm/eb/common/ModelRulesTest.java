/*
 * Checks the model cache for model 320: range queries, long numbers and leaf flags in the base
 * hierarchy and in a dimension view. It also checks the order DimensionViewServiceHelper.isLeaf
 * resolves views in, and AdjustUtil's JSON handling. The cache is built once in @BeforeAll and
 * shared by every test, so no test may change it.
 */
package kd.epm.eb.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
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
        // Sales goes under Revenue, so Revenue stops being a leaf and the account tree gets a
        // third level.
        save("epm_accountmembertree", 320901L, "number", "Sales", "name", "Sales", "model", 320L,
                "dimension", f.dimensionId(ACCOUNT), "parent", f.memberId(ACCOUNT, "Revenue"));
        save("eb_dimensionview", 320900L, "model", 320L, "number", "OV", "source", "2",
                "dimension", BusinessDataServiceHelper.loadSingle(f.dimensionId(ENTITY), "epm_dimension", "id"));
        // In the view, OrgB is a root (parent 0) and OrgA sits under it, the reverse of nothing in
        // the base tree, where both sit under Org.
        f.saveRow("eb_viewmember", "view", 320900L, "memberid", f.memberId(ENTITY, "OrgB"), "parent", 0L);
        f.saveRow("eb_viewmember", "view", 320900L, "memberid", f.memberId(ENTITY, "OrgA"), "parent", f.memberId(ENTITY, "OrgB"));
        // The cache is taken after all rows are saved, so it includes Sales and the view.
        return ModelCacheContext.getOrCreate(320L);
    }

    /**
     * The numbers are sorted and joined, so the order getMember returns them in does not matter.
     */
    private static String range(IModelCacheHelper cache, String dim, Long view, String number, int range) {
        return cache.getMember(dim, view, number, range).stream().map(Member::getNumber).sorted().collect(Collectors.joining(","));
    }

    @Test
    void modelCacheRangesAndHierarchies() {
        // From Acc, range 10 gives the member itself, 20 its children, 30 itself and its children,
        // 40 all descendants, and 50 itself and all descendants. Range 60 gives leaf descendants
        // only: Cost and Sales, without Revenue, which now has a child.
        assertEquals("Acc", range(cache, ACCOUNT, null, "Acc", 10));
        assertEquals("Cost,Revenue", range(cache, ACCOUNT, null, "Acc", 20));
        assertEquals("Acc,Cost,Revenue", range(cache, ACCOUNT, null, "Acc", 30));
        assertEquals("Cost,Revenue,Sales", range(cache, ACCOUNT, null, "Acc", 40));
        assertEquals("Acc,Cost,Revenue,Sales", range(cache, ACCOUNT, null, "Acc", 50));
        assertEquals("Cost,Sales", range(cache, ACCOUNT, null, "Acc", 60));
        // An unknown number gives an empty result rather than failing.
        assertEquals("", range(cache, ACCOUNT, null, "Nope", 50));
        assertEquals("Acc!Revenue!Sales", cache.getMember(ACCOUNT, "Sales").getLongNumber());
        assertFalse(cache.getMember(ACCOUNT, "Revenue").isLeaf());
        assertTrue(cache.getMember(ACCOUNT, "Sales").isLeaf());

        // the view's hierarchy is its own
        assertEquals("Org!OrgA", cache.getMember(ENTITY, "OrgA").getLongNumber());
        // In the view, OrgA's long number follows the view's parent, OrgB.
        assertEquals("OrgB!OrgA", cache.getMember(ENTITY, 320900L, "OrgA").getLongNumber());
        assertTrue(cache.getMember(ENTITY, "OrgB").isLeaf());
        assertFalse(cache.getMember(ENTITY, 320900L, "OrgB").isLeaf());
        assertEquals("OrgA,OrgB", range(cache, ENTITY, 320900L, "OrgB", 50));
        // Org is not in the view, so the view lookup finds nothing.
        assertNull(cache.getMember(ENTITY, 320900L, "Org"));
    }

    @Test
    void dimensionViewHelper() {
        Map<String, Long> views = new HashMap<>();
        views.put(ENTITY, 320900L);
        views.put(ENTITY + "_A6", 5L);
        // the view's leaf state; a member outside the view, or no view, keeps the given one
        assertFalse(DimensionViewServiceHelper.isLeaf(cache, views, true, ENTITY, "OrgB", null));
        assertTrue(DimensionViewServiceHelper.isLeaf(cache, views, true, ENTITY, "Org", null));
        // Account has no view, so the given false is returned unchanged.
        assertFalse(DimensionViewServiceHelper.isLeaf(cache, views, false, ACCOUNT, "Cost", null));
        // the area's own view (5, holding nothing) comes before the dimension's
        assertTrue(DimensionViewServiceHelper.isLeaf(cache, views, true, ENTITY, "OrgB", "A6"));
    }

    @Test
    void adjustKeys() {
        Map<String, String> map = new HashMap<>();
        map.put(VERSION, "None");
        map.put(ENTITY, "OrgA");
        map.put("Project", "None");
        map.put("Channel", "Web");
        String json = AdjustUtil.toJsonString(map);
        // Keys come out sorted alphabetically, whatever order they were put in.
        assertEquals("{\"Channel\":\"Web\",\"Entity\":\"OrgA\",\"Project\":\"None\",\"Version\":\"None\"}", json);
        assertEquals(map, AdjustUtil.parseMap(json));
        // Malformed JSON yields an empty map rather than an exception.
        assertTrue(AdjustUtil.parseMap("{not json").isEmpty());
        map.remove("Project");
        // Only Project=None is dropped; Version=None and Channel=Web are kept.
        assertEquals(map, AdjustUtil.removeUserdefinedNoneDimens(AdjustUtil.parseMap(json), cache));
    }
}
