/*
 * Checks the client calls that the report plug-in handles on a dynamic report built from fixture
 * model 110. These calls are cell edits and value conversion, listener overrides of an edit,
 * selection, named plug-in method calls with error mapping, F7 lookup, and the formula panel. The
 * Plugin subclass records what reaches it in calls, and its mode field steers cellValueUpdate.
 * open() builds a fresh report each time, so no state carries across tests.
 */
package kd.epm.eb.spread.adaptor;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.example.ReportFixture;
import kd.epm.eb.spread.baseplugin.ReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.utils.ReportVar;

class SpreadJsActionTest {
    static ReportFixture f;

    @BeforeAll
    static void model() {
        f = new ReportFixture(110);
    }

    /**
     * calls collects, in order, what reaches each hook; mode is read on each cellValueUpdate and
     * can be switched between posts.
     */
    public static class Plugin extends ReportPlugin {
        String mode = "";
        final List<Object> calls = new ArrayList<>();

        @Override
        public void cellValueUpdate(CellValueEvent e) {
            // "cancel" keeps the old value, "reset" replaces the posted value with "R", "null"
            // clears the cell; any other mode accepts the edit as posted.
            if (mode.equals("cancel")) {
                e.setCancel(true);
            } else if (mode.equals("reset")) {
                e.setResetValue("R");
            } else if (mode.equals("null")) {
                e.setSetValueNull(true);
            }
        }

        @Override
        public void cellClick(SpreadSelector s) {
            calls.add(s);
        }

        @Override
        public void spreadF7LookUpData(LookUpDataArgs a) {
            calls.add(a.getR() + "," + a.getC() + "," + a.getValue());
        }

        /**
         * Reached through invokePluginMethod; the three methods below each throw a different
         * exception kind so error mapping can be checked.
         */
        public void showRows(Map<String, Object> params) {
            calls.add(params);
        }

        public void varFail(Map<String, Object> params) {
            throw new ReportVar.VarException("bad var");
        }

        public void bizFail(Map<String, Object> params) {
            throw new KDBizException("no right");
        }

        public void otherFail(Map<String, Object> params) {
            throw new IllegalStateException("other");
        }
    }

    static Plugin open() {
        EbSpreadManager m = f.dynamicReport();
        ((StyleCell) m.getEbook().getSheet(0).getECell(3, 2)).setFormatter("@");
        return ReportFixture.open(new Plugin(), m, f.template(1), false);
    }

    static Object value(Plugin p, int r, int c) {
        return p.getSpreadManager().getEbook().getSheet(0).getECell(r, c).getValue();
    }

    @Test
    void editConvertsValuesAndCachesTheManager() {
        Plugin p = open();
        // Covers trimmed text, a bracketed negative, a date in the date metric DueDate, a date in
        // the non-date metric Amount, and a bracketed number in the text-formatted cell.
        ReportFixture.postValues(p, 1, 1, " note ", 2, 1, "(1,234.50)", 1, 2, "2026-03-31", 3, 1, "2026-03-31", 3, 2, "(1,234.50)");
        assertEquals("1", p.getPageCache().get("isValueUpdate"));
        assertTrue(ReportFixture.spread(p).getUpdatedCells().isEmpty());
        // a fresh plug-in on the same view reads the edited manager from the page cache
        Plugin fresh = new Plugin();
        fresh.setView(p.getView());
        ISheet sheet = fresh.getSpreadManager().getEbook().getSheet(0);
        assertEquals("note", sheet.getECell(1, 1).getValue());
        assertEquals(new BigDecimal("-1234.50"), sheet.getECell(2, 1).getValue());
        assertEquals(46112.0, sheet.getECell(1, 2).getValue()); // DueDate is a date metric
        assertEquals("2026-03-31", sheet.getECell(3, 1).getValue()); // Amount is not
        assertEquals("(1,234.50)", sheet.getECell(3, 2).getValue()); // text-formatted cell
        // Each accepted edit adds a "ut" entry to the cell's user object.
        assertNotNull(sheet.getECell(1, 1).getUserObject().get("ut"));

        // Blank text clears the cell and adds its "r,c" key to the delete set.
        ReportFixture.postValues(p, 1, 1, "  ");
        assertNull(value(p, 1, 1));
        assertEquals(Collections.singleton("1,1"), p.getSpreadManager().getToDeleteData());
        // A new value takes the key out of the delete set again.
        ReportFixture.postValues(p, 1, 1, "5");
        assertTrue(p.getSpreadManager().getToDeleteData().isEmpty());

        // A Boolean value is not taken: isValueUpdate is "0" and the cell keeps 5.
        ReportFixture.postValues(p, 1, 1, Boolean.TRUE);
        assertEquals("0", p.getPageCache().get("isValueUpdate"));
        assertEquals(new BigDecimal("5"), value(p, 1, 1));
    }

    @Test
    void listenerCancelsResetsOrClearsAndTheCellIsSentBack() {
        Plugin p = open();
        Spread spread = ReportFixture.spread(p);
        // Sets "old" first, so the cancel has a value to keep.
        ReportFixture.postValues(p, 1, 1, "old");
        p.mode = "cancel";
        ReportFixture.postValues(p, 1, 1, "new");
        assertEquals("old", value(p, 1, 1));
        p.mode = "reset";
        ReportFixture.postValues(p, 2, 1, "new");
        assertEquals("R", value(p, 2, 1));
        p.mode = "null";
        ReportFixture.postValues(p, 1, 1, "new");
        assertNull(value(p, 1, 1));
        assertEquals(Collections.singleton("1,1"), p.getSpreadManager().getToDeleteData());
        // Every overridden edit is sent back in posting order with the value the cell kept.
        assertEquals("[{r=1, c=1, v=old}, {r=2, c=1, v=R}, {r=1, c=1, v=null}]", cells(spread));
    }

    /**
     * Renders updatedCells as a stable string; FixSpreadJsActionTest uses it too.
     */
    static String cells(Spread spread) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> m : spread.getUpdatedCells()) {
            out.add("{r=" + m.get("r") + ", c=" + m.get("c") + ", v=" + m.get("v") + "}");
        }
        return out.toString();
    }

    @Test
    void selectionSetsTheSortedSelectorAndCallsCellClick() {
        Plugin p = open();
        SpreadPostDataInfo sel = new SpreadPostDataInfo();
        // Sorted and with -1 dropped, rows 3,1,-1,2 give 1 to 3 and columns 2,-1,1 give 1 to 2.
        sel.setSelRows(new ArrayList<>(Arrays.asList(3, 1, -1, 2)));
        sel.setSelCols(new ArrayList<>(Arrays.asList(2, -1, 1)));
        ReportFixture.spread(p).invoke("selectedSpread", sel);
        SpreadSelector s = p.getSpreadSelector();
        assertEquals(Arrays.asList(1, 1, 3, 2), Arrays.asList(s.getStartRow(), s.getStartCol(), s.getEndRow(), s.getEndCol()));
        assertEquals(Collections.singletonList(s), p.calls);

        Plugin q = open();
        SpreadPostDataInfo none = new SpreadPostDataInfo();
        // With no rows there is no selector and cellClick is not called.
        none.setSelRows(new ArrayList<Integer>());
        none.setSelCols(new ArrayList<>(Arrays.asList(1)));
        ReportFixture.spread(q).invoke("selectedSpread", none);
        assertNull(q.getSpreadSelector());
        assertTrue(q.calls.isEmpty());
        // only the whole-row marker: nothing left to select
        none.setSelRows(new ArrayList<>(Arrays.asList(-1)));
        ReportFixture.spread(q).invoke("selectedSpread", none);
        assertNull(q.getSpreadSelector());
    }

    /**
     * Returns the exception that reaches the caller, or null when the call succeeds.
     */
    static RuntimeException invoke(Plugin p, String method) {
        Map<String, Object> params = new HashMap<>();
        params.put("invokemethod", method);
        params.put("rows", Arrays.asList(1, 2));
        try {
            ReportFixture.postInvoke(p, "invokePluginMethod", params);
            return null;
        } catch (RuntimeException e) {
            return e;
        }
    }

    @Test
    void invokePluginMethodPassesParamsAndMapsErrors() {
        Plugin p = open();
        assertNull(invoke(p, "showRows"));
        assertEquals(Arrays.asList(1, 2), ((Map<?, ?>) p.calls.get(0)).get("rows"));

        // VarException and KDBizException both arrive as KDBizException carrying the original
        // message; any other exception arrives as a RuntimeException whose cause is the
        // InvocationTargetException.
        RuntimeException var = invoke(p, "varFail");
        assertEquals(KDBizException.class, var.getClass());
        assertEquals("bad var", var.getMessage());
        RuntimeException biz = invoke(p, "bizFail");
        assertEquals(KDBizException.class, biz.getClass());
        assertEquals("no right", biz.getMessage());
        RuntimeException other = invoke(p, "otherFail");
        assertEquals(RuntimeException.class, other.getClass());
        assertEquals("other", ((InvocationTargetException) other.getCause()).getTargetException().getMessage());
        RuntimeException missing = invoke(p, "noSuchMethod");
        assertEquals(RuntimeException.class, missing.getClass());
        // An unknown method name arrives as a RuntimeException caused by NoSuchMethodException.
        assertTrue(missing.getCause() instanceof NoSuchMethodException);
    }

    @Test
    void lookupReachesThePluginOnlyWithAValue() {
        Plugin p = open();
        Map<String, Object> params = new HashMap<>();
        params.put("r", 1);
        params.put("c", 0);
        params.put("lookupInfo", new HashMap<>(Collections.singletonMap("value", "Rev")));
        ReportFixture.postInvoke(p, "getLookupData", params);
        assertEquals(Collections.singletonList("1,0,Rev"), p.calls);

        // The same lookup under a "text" key does not reach the plug-in.
        params.put("lookupInfo", new HashMap<>(Collections.singletonMap("text", "Rev")));
        ReportFixture.postInvoke(p, "getLookupData", params);
        assertEquals(1, p.calls.size());
    }

    @Test
    void formulaPanelShowsTheTip() {
        Plugin p = open();
        ReportFixture.postInvoke(p, "showFormulaPanel", new HashMap<>());
        // The tip is checked by its exact text.
        assertEquals(Collections.singletonList("报表暂不支持公式向导。"), p.getView().getTipNotifications());
    }
}
