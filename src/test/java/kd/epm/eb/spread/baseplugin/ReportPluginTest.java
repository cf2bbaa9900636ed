/*
 * Opens one dynamic report through ReportPlugin on a shared fixture and checks what reaches the
 * client spread: hidden rows, hidden columns, and each cell style's lock flag and back colour.
 * model() builds the fixture once, with a data lock on Cost and an adjust record on
 * Revenue/Amount, before the test opens the report. A second plugin on the same view then reads
 * the locked spread manager back from that view.
 */
package kd.epm.eb.spread.baseplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.spread.Spread;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.example.ReportFixture;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;

class ReportPluginTest {
    /**
     * Shared by every test in the class and set once by model(), so a test must not depend on
     * changes another test makes to it.
     */
    static ReportFixture f;

    @BeforeAll
    static void model() {
        f = new ReportFixture(100);
        f.dataLock("OrgA", "M01", "V1", "Budget", "Cost");
        f.adjustRecord(ReportFixture.ENTITY, "OrgA", ReportFixture.ACCOUNT, "Revenue", ReportFixture.PERIOD, "M01",
                ReportFixture.VERSION, "V1", ReportFixture.DATATYPE, "Budget", ReportFixture.AUDITTRAIL, "EntityInput",
                ReportFixture.CURRENCY, "CNY", ReportFixture.CHANGETYPE, "CurrentPeriod", ReportFixture.METRIC, "Amount");
    }

    /** "r,c:l:bkc" of each cell style sent (dynamic) or "range:l:bkc" (fixed). */
    static List<String> styles(ReportPlugin p) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> s : ReportFixture.spread(p).getCellStyles()) {
            // Fixed-report styles carry a "range" key, and dynamic ones carry "r" and "c". For
            // example, a dynamic style at row 2, column 1, locked on yellow, gives
            // "2,1:true:#FFF8E1".
            out.add((s.containsKey("range") ? s.get("range") : s.get("r") + "," + s.get("c")) + ":" + s.get("l") + ":" + s.get("bkc"));
        }
        return out;
    }

    @Test
    void dynamicReportSendsLocksStylesAndHiddenRows() {
        EbSpreadManager m = f.dynamicReport();
        // Entity on the rows too: Revenue and Cost of OrgA, Acc of OrgB (outside the entity filter)
        m.getRowpartitionDims().add(ReportFixture.ENTITY);
        String[] entities = {"OrgA", "OrgA", "OrgB"};
        // Row 0 is skipped, and rows 1 to 3 are the value rows. Each row gets a copy of its member
        // list with an Entity member appended, so entities[r - 1] maps row 1 to OrgA and row 3 to
        // OrgB.
        for (int r = 1; r <= 3; r++) {
            List<CellDimMember> line = new ArrayList<>(m.getRowpartitionDimMems().get(r));
            line.add(new CellDimMember(ReportFixture.ENTITY, entities[r - 1]));
            m.getRowpartitionDimMems().set(r, line);
        }
        TemplateModel t = f.template(1);
        // With Entity as the template's only filter dimension, the OrgB row falls outside the
        // filter, which is why row 3 is expected hidden.
        t.setFilterDims(new ArrayList<>(Collections.singletonList(ReportFixture.ENTITY)));
        ReportPlugin p = ReportFixture.open(new ReportPlugin(), m, t, false);

        Spread spread = ReportFixture.spread(p);
        assertEquals(Arrays.asList(3), spread.getHiddenRows());
        assertEquals(Collections.emptyList(), spread.getHiddenCols());
        // Cost data-locked, Acc not a leaf, Revenue/Amount coloured as adjusted
        assertEquals(Arrays.asList("1,1:false:#DEE6FC", "2,1:true:#FFF8E1", "2,2:true:#FFF8E1",
                "3,1:true:#FFF8E1", "3,2:true:#FFF8E1"), styles(p));
        // the locked manager is cached back for the next request
        ReportPlugin next = new ReportPlugin();
        // Sharing p's view is what lets next find the manager that p left behind, locks included.
        next.setView(p.getView());
        assertTrue(((kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell) next.getSpreadManager().getEbook().getSheet(0).getECell(2, 1)).isLocked());
    }
}
