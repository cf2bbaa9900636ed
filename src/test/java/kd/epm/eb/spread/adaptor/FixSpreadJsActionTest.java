/*
 * Checks how the report plug-in handles cell edits on a fixed report of two areas built from
 * fixture model 120. The tests cover where a posted value lands, how float cells resolve pasted
 * members, what clearing a float cell does, and what happens when a listener cancels. The model
 * rows are laid down once in model(), and each test opens its own report, so no edit carries
 * across tests.
 */
package kd.epm.eb.spread.adaptor;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.epm.eb.example.ReportFixture;
import kd.epm.eb.spread.baseplugin.ReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

class FixSpreadJsActionTest {
    static ReportFixture f;

    @BeforeAll
    static void model() {
        f = new ReportFixture(120);
    }

    /**
     * Cancels every cell edit, so the test can see the old value kept and sent back.
     */
    static class Cancelling extends ReportPlugin {
        @Override
        public void cellValueUpdate(CellValueEvent e) {
            e.setCancel(true);
        }
    }

    /**
     * Index 0 is the fixed area A1:C4 and index 1 is the floating area A6:C8.
     */
    static MultiAreaManager area(ReportPlugin p, int i) {
        return p.getSpreadManager().getMultiAreaManager().get(i);
    }

    static ISheet data(ReportPlugin p, int i) {
        return area(p, i).getData().getDataSheet();
    }

    @Test
    void valueInAnAreaLandsInItsDataSheet() {
        ReportPlugin p = f.openFixed();
        // (4,1) is below A1:C4, (10,10) is outside both areas and (0,1) is a header cell; none is
        // a value cell, so nothing changes.
        ReportFixture.postValues(p, 4, 1, "x", 10, 10, "x", 0, 1, "x");
        assertEquals("0", p.getPageCache().get("isValueUpdate"));
        assertFalse(data(p, 0).isIsdatachanged());

        // Data-sheet cells are found by subtracting the value start (1,1): (3,2) becomes (2,1) and
        // (2,1) becomes (1,0).
        ReportFixture.postValues(p, 3, 2, " 42 ", 2, 1, "(1,234.50)");
        assertEquals("1", p.getPageCache().get("isValueUpdate"));
        // A new plug-in on the same view reads the manager from the page cache, which shows the
        // edits were written there.
        ReportPlugin fresh = new ReportPlugin();
        fresh.setView(p.getView());
        assertEquals(new BigDecimal("42"), data(fresh, 0).getECell(2, 1).getValue());
        assertEquals(new BigDecimal("-1234.50"), data(fresh, 0).getECell(1, 0).getValue());
        assertTrue(data(fresh, 0).isIsdatachanged());
        assertFalse(data(fresh, 1).isIsdatachanged());
        // Accepted edits send no cells back to the client.
        assertTrue(ReportFixture.spread(p).getUpdatedCells().isEmpty());
    }

    @Test
    void pasteIntoFloatCellsResolvesMembers() {
        ReportPlugin p = f.openFixed();
        ReportFixture.postValues(p, 6, 0, "Revenue", 7, 0, "Cost name");
        ISheet sheet = data(p, 1);
        for (int r = 0; r < 2; r++) {
            String number = r == 0 ? "Revenue" : "Cost";
            ECell cell = sheet.getECell(r, 0);
            assertEquals(number + " name", cell.getValue());
            assertEquals(number, cell.getUserObject().get("number"));
            assertEquals(number + " name", cell.getUserObject().get("name"));
            assertEquals(number + " name", cell.getUserObject().get("simplename"));
            assertNull(cell.getUserObject().get("needPasteValue"));
            CellDimMember member = area(p, 1).getRowpartitionDimMems().get(r).get(0);
            assertEquals(ReportFixture.ACCOUNT, member.getDimNumber());
            assertEquals(number, member.getDimMemberNumber());
            // The partition is the area's top-left cell, A6.
            assertEquals("A6", member.getPartition());
        }
        assertTrue(sheet.isIsdatachanged());
        assertEquals("6,7", p.getPageCache().get("refreshRows"));
        assertEquals("[{r=6, c=0, v=Revenue name}, {r=7, c=0, v=Cost name}]", SpreadJsActionTest.cells(ReportFixture.spread(p)));

        // a text that is no member leaves the cell as it was and sends that back
        ReportFixture.postValues(p, 6, 0, "Nope");
        // The earlier Revenue member and its name stay in place.
        assertEquals("Revenue", sheet.getECell(0, 0).getUserObject().get("number"));
        assertEquals("Revenue name", sheet.getECell(0, 0).getValue());
        assertTrue(SpreadJsActionTest.cells(ReportFixture.spread(p)).endsWith("Cost name}, {r=6, c=0, v=Revenue name}]"));
    }

    @Test
    void clearingAFloatCellDropsItsMember() {
        ReportPlugin p = f.openFixed();
        ReportFixture.postValues(p, 6, 0, "Revenue");
        // Posting null clears the cell.
        ReportFixture.postValues(p, 6, 0, null);
        ECell cell = data(p, 1).getECell(0, 0);
        assertNull(cell.getValue());
        assertNull(cell.getUserObject().get("number"));
        assertNull(cell.getUserObject().get("name"));
        assertNull(cell.getUserObject().get("simplename"));
        // The key is in data-sheet coordinates of area 1, not the report cell (6,0).
        assertEquals(Collections.singleton("0,0"), area(p, 1).getToDeleteData());
    }

    @Test
    void listenerCancelKeepsTheOldValue() {
        // Opened directly rather than through openFixed, which always uses a plain ReportPlugin.
        ReportPlugin p = ReportFixture.open(new Cancelling(), f.fixedReport(), f.template(2), false);
        ReportFixture.postValues(p, 1, 1, "42");
        assertNull(data(p, 0).getECell(0, 0).getValue());
        assertFalse(data(p, 0).isIsdatachanged());
        // The cancelled cell is sent back with its old value, which is null here.
        assertEquals("[{r=1, c=1, v=null}]", SpreadJsActionTest.cells(ReportFixture.spread(p)));
    }
}
