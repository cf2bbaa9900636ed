/*
 * Drives the fixed, multi-area cell-lock chain through ReportPlugin and reads locks from the cell
 * styles the plugin sends, not from the sheet model. cells() expands each locked style's ranges
 * into "row,col" strings, optionally filtered by back colour, and locks() joins them in TreeSet
 * order. Each test uses its own ReportFixture and changes stored rows or the page, area page or
 * axes of a fresh fixedReport() before opening it with fix. The tests expect yellow for line and
 * area locks, and dark for whole-sheet locks and relation breaks.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import static kd.epm.eb.example.ReportFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;

import java.util.Arrays;

import java.util.ArrayList;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.example.ReportFixture;
import kd.epm.eb.spread.baseplugin.ReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.lockcell.DynamicLockControllersTest;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;

/**
 * The fixed lock chain as ReportPlugin runs it, read from the styles sent to the client. Area A1:C4
 * has value rows 1-3 (Revenue, Cost, non-leaf Acc) and columns 1-2 (Amount, DueDate); area A6:C8
 * holds float rows 6-7. locks(p, colour) lists the locked cells "row,col" of styles in that
 * background colour (null: any).
 */
class FixLockControllersTest {
    private static final String YELLOW = "#FFF8E1";
    private static final String DARK = "#E6E8EE";
    /**
     * The non-leaf Acc row, the only lock expected on a plain open.
     */
    private static final String ACC_ROW = "3,1 3,2";
    /** Both areas' whole ranges: 4 x 3 and 3 x 3 cells. */
    private static final int ALL_CELLS = 21;
    /**
     * Every value cell of the first area.
     */
    private static final String AREA1 = "1,1 1,2 2,1 2,2 3,1 3,2";

    @Test
    void allCellLockLocksEveryAreaDark() {
        ReportFixture f = new ReportFixture(220);
        // Opening to view locks every cell of both areas dark. The normal open has no dark locked
        // cell at all.
        Set<String> dark = cells(ReportFixture.open(new ReportPlugin(), f.fixedReport(), f.template(2), true), DARK);
        assertEquals(ALL_CELLS, dark.size());
        assertEquals("", locks(f.openFixed(), DARK));
    }

    @Test
    void fixApproveNeedLocksAllAndStopsTheChain() {
        ReportFixture f = new ReportFixture(221);
        f.approveBill("A");
        // A bill in status A leaves only the Acc row locked, in any colour.
        assertEquals(ACC_ROW, locks(f.openFixed(), null));
        for (String status : new String[]{"B", "C"}) {
            ReportPlugin p = fix(process(f, status, APP_ID), f.template(2));
            assertEquals(ALL_CELLS, cells(p, null).size());
            // FixNoLeafCellLockController did not run
            assertEquals("", locks(p, YELLOW));
        }
        // A B bill under another app id does not lock either.
        assertEquals(ACC_ROW, locks(fix(process(f, "B", "other"), f.template(2)), null));
    }

    @Test
    void fixNoLeafLocksNonLeafLinesAreasAndLinesWithoutWritePermission() {
        ReportFixture f = new ReportFixture(222);
        assertEquals(ACC_ROW, locks(f.openFixed(), YELLOW));
        EbSpreadManager m = f.fixedReport();
        PageViewDimMember org = new PageViewDimMember("Org");
        org.setIsleaf(false);
        // A non-leaf Entity member on the first area's own page locks all of that area's value
        // cells yellow.
        m.getMultiAreaManager().get(0).getAreaPageViewDims().put(ENTITY, org);
        assertEquals(AREA1, locks(fix(m, f.template(2)), YELLOW));

        // unlike the dynamic check, a member without write permission locks (not only read-only)
        ReportFixture perm = new ReportFixture(223);
        // Only Revenue gets a write record, so Cost, which has none, locks as row 2 alongside the
        // Acc row.
        perm.saveRow("eb_memberperm", "dimension", ACCOUNT, "member", "Revenue", "perm", "write");
        assertEquals("2,1 2,2 " + ACC_ROW, locks(perm.openFixed(), YELLOW));

        // the group (Version, Entity) fails on the page's V1; it concerns the float area's Entity
        // rows, not the first area's Account rows
        ReportFixture group = new ReportFixture(230);
        // The group (Version, Entity) needs a write record on both. Only ACTUAL is writable in
        // Version, so the page's V1 fails.
        group.saveRow("eb_memberperm", "dimension", VERSION, "member", "ACTUAL", "perm", "write");
        group.saveRow("eb_permdimgroup", "dimnums", VERSION + "," + ENTITY);
        m = group.fixedReport();
        MultiAreaManager floating = m.getMultiAreaManager().get(1);
        floating.setRowpartitionDims(new ArrayList<>(Collections.singletonList(ENTITY)));
        floating.setRowpartitionDimMems(new ArrayList<>(Arrays.asList(Arrays.asList(new CellDimMember(ENTITY, "OrgA")),
                Arrays.asList(new CellDimMember(ENTITY, "OrgB")))));
        // The float area's list index 0 is sheet row 6. Both Entity rows lock whole, from column 0
        // to 2.
        assertEquals(ACC_ROW + " 6,0 6,1 6,2 7,0 7,1 7,2", locks(fix(m, group.template(2)), YELLOW));
    }

    @Test
    void fixDataLockLocksRowsAreasOrTheSheet() {
        ReportFixture f = new ReportFixture(224);
        f.dataLock("OrgA", "M01", "V1", "Budget", "Cost");
        // The OrgA/Cost data lock locks the Cost row. With OrgB on the page, only the Acc row
        // locks.
        assertEquals("2,1 2,2 " + ACC_ROW, locks(f.openFixed(), YELLOW));
        assertEquals(ACC_ROW, locks(fix(page(f, ENTITY, "OrgB"), f.template(2)), YELLOW));
        // Cost on the sheet page locks all 21 cells dark. Revenue on the page locks none dark.
        assertEquals(ALL_CELLS, cells(fix(page(f, ACCOUNT, "Cost"), f.template(2)), DARK).size());
        assertEquals("", locks(fix(page(f, ACCOUNT, "Revenue"), f.template(2)), DARK));
        EbSpreadManager area = f.fixedReport();
        area.getMultiAreaManager().get(0).getAreaPageViewDims().put(ACCOUNT, new PageViewDimMember("Cost"));
        // Cost on the first area's own page locks only that area, in yellow.
        assertEquals(AREA1, locks(fix(area, f.template(2)), YELLOW));
    }

    @Test
    void actualChangesLeafLocksWhereDataTypeOrVersionIsNotActual() {
        ReportFixture f = new ReportFixture(225);
        // AC01 is saved under ActualChanges, making it a leaf of that member.
        f.saveRow(SysDimensionEnum.ChangeType.getMemberTreemodel(), "number", "AC01",
                "dimension", f.dimensionId(CHANGETYPE), "parent", f.memberId(CHANGETYPE, "ActualChanges"));
        // With AC01 on the page, the sheet locks dark unless both data type and version are the
        // actual ones. Budget/ACTUAL and Actual/V1 lock; Actual/ACTUAL does not.
        assertEquals(ALL_CELLS, cells(fix(actual(f, "AC01", "Budget", "ACTUAL"), f.template(2)), DARK).size());
        assertEquals(ALL_CELLS, cells(fix(actual(f, "AC01", "Actual", "V1"), f.template(2)), DARK).size());
        assertEquals("", locks(fix(actual(f, "AC01", "Actual", "ACTUAL"), f.template(2)), DARK));
        // CurrentPeriod is no leaf of ActualChanges
        assertEquals("", locks(fix(actual(f, "CurrentPeriod", "Budget", "V1"), f.template(2)), DARK));
        // the version in the area page decides when the page has none
        for (String version : new String[]{"V1", "ACTUAL"}) {
            EbSpreadManager m = actual(f, "AC01", "Actual", null);
            m.getMultiAreaManager().get(0).getAreaPageViewDims().put(VERSION, new PageViewDimMember(version));
            assertEquals("V1".equals(version) ? AREA1 : ACC_ROW, locks(fix(m, f.template(2)), YELLOW));
        }
        // the version on the rows, after an account not floated yet: V1's row locks
        EbSpreadManager m = actual(f, "AC01", "Actual", null);
        MultiAreaManager area = m.getMultiAreaManager().get(0);
        area.setRowpartitionDims(new ArrayList<>(Arrays.asList(ACCOUNT, VERSION)));
        // Area row lists start at index 0, which is sheet row 1. That row gets no Account and
        // version V1, while rows 2 and 3 get ACTUAL, so only sheet row 1 locks besides Acc.
        area.getRowpartitionDimMems().set(0, Arrays.asList(null, new CellDimMember(VERSION, "V1")));
        for (int row = 1; row < 3; row++) {
            area.getRowpartitionDimMems().get(row).add(new CellDimMember(VERSION, "ACTUAL"));
        }
        assertEquals("1,1 1,2 " + ACC_ROW, locks(fix(m, f.template(2)), YELLOW));
    }

    @Test
    void adjustDecomposeLocksDecomposeAuditTrailAndAdjustedCells() {
        ReportFixture f = new ReportFixture(226);
        assertEquals(ACC_ROW, locks(f.openFixed(), YELLOW));
        // Decompose on the page locks the first area's value cells yellow.
        assertEquals(AREA1, locks(fix(page(f, AUDITTRAIL, "Decompose"), f.template(2)), YELLOW));

        ReportFixture adjusted = new ReportFixture(227);
        // Long numbers must exist before the adjust record is saved. The adjusted Revenue/Amount
        // cell then adds 1,1.
        DynamicLockControllersTest.roots(adjusted);
        adjusted.adjustRecord(ENTITY, "OrgA", ACCOUNT, "Revenue", PERIOD, "M01", VERSION, "V1", DATATYPE, "Budget",
                AUDITTRAIL, "EntityInput", CURRENCY, "CNY", CHANGETYPE, "CurrentPeriod", METRIC, "Amount");
        assertEquals("1,1 " + ACC_ROW, locks(adjusted.openFixed(), YELLOW));
        assertEquals(ACC_ROW, locks(fix(page(adjusted, ENTITY, "OrgB"), adjusted.template(2)), YELLOW));
    }

    @Test
    void dimRelationLocksCellsThatBreakTheRelation() {
        ReportFixture f = new ReportFixture(228);
        f.saveRow("eb_dimrelation", "dimension", ACCOUNT, "relateddims", ENTITY);
        f.saveRow("eb_dimmemrelation", "dimension", ACCOUNT, "member", "Revenue", "relateddim", ENTITY, "relatedmember", "OrgA");
        f.saveRow("eb_dimmemrelation", "dimension", ACCOUNT, "member", "Cost", "relateddim", ENTITY, "relatedmember", "OrgB");
        // On the default page, Cost breaks its OrgB relation and its row locks dark. With OrgB on
        // the page, the Revenue row locks instead.
        assertEquals("2,1 2,2", locks(f.openFixed(), DARK));
        assertEquals("1,1 1,2", locks(fix(page(f, ENTITY, "OrgB"), f.template(2)), DARK));
        // a page member without a number is not judged
        assertEquals("2,1 2,2", locks(fix(page(f, PERIOD, null), f.template(2)), DARK));
        // Without relation rows, no cell locks dark.
        assertEquals("", locks(new ReportFixture(229).openFixed(), DARK));
        // Account on the rows, Entity on the columns: each crossing is judged
        EbSpreadManager m = f.fixedReport();
        m.getPageViewDims().remove(ENTITY);
        MultiAreaManager area = m.getMultiAreaManager().get(0);
        // Entity replaces the area's first column dimension, OrgA in column 1 and OrgB in column
        // 2. Revenue×OrgB and Cost×OrgA break the relation; the Acc row has no relation and is not
        // dark.
        area.getColpartitionDims().set(0, ENTITY);
        area.getColpartitionDimMems().set(0, Arrays.asList(new CellDimMember(ENTITY, "OrgA")));
        area.getColpartitionDimMems().set(1, Arrays.asList(new CellDimMember(ENTITY, "OrgB")));
        assertEquals("1,2 2,1", locks(fix(m, f.template(2)), DARK));
    }

    private static ReportPlugin fix(EbSpreadManager m, TemplateModel t) {
        return ReportFixture.open(new ReportPlugin(), m, t, false);
    }

    private static EbSpreadManager page(ReportFixture f, String dim, String member) {
        EbSpreadManager m = f.fixedReport();
        m.getPageViewDims().put(dim, new PageViewDimMember(member));
        return m;
    }

    /** The fixed report with these change type, data type and version (null: off the page). */
    private static EbSpreadManager actual(ReportFixture f, String changeType, String dataType, String version) {
        // Starts from the page with this change type, swaps in the data type, and drops the
        // version unless one is given. It also narrows the ChangeType members of all dimensions to
        // that single member.
        EbSpreadManager m = page(f, CHANGETYPE, changeType);
        m.getPageViewDims().put(DATATYPE, new PageViewDimMember(dataType));
        m.getPageViewDims().remove(VERSION);
        if (version != null) {
            m.getPageViewDims().put(VERSION, new PageViewDimMember(version));
        }
        m.getAlldimensionWithMembers().put(CHANGETYPE, Collections.singleton(changeType));
        return m;
    }

    /** The fixed report on a report process of its own that has one approval bill. */
    private static EbSpreadManager process(ReportFixture f, String status, String appId) {
        // A new process row per call, so this bill is the only one on it.
        long process = f.saveRow("eb_reportprocess", "rptschemeclosed", false).getLong("id");
        f.saveRow("eb_approvebill", "reportprocess", process, "appid", appId, "billstatus", status);
        EbSpreadManager m = f.fixedReport();
        m.setReportProcessId(process);
        return m;
    }

    private static String locks(ReportPlugin p, String backColor) {
        return String.join(" ", cells(p, backColor));
    }

    @SuppressWarnings("unchecked")
    static Set<String> cells(ReportPlugin p, String backColor) {
        Set<String> cells = new TreeSet<>();
        for (Map<String, Object> style : spread(p).getCellStyles()) {
            // Skips unlocked styles and, when a colour is given, styles of any other colour.
            if (!Boolean.TRUE.equals(style.get("l")) || backColor != null && !backColor.equals(style.get("bkc"))) {
                continue;
            }
            // Each range is read as [row, col, rowCount, colCount]. For example, [1, 1, 3, 2]
            // expands to 1,1 1,2 2,1 2,2 3,1 3,2.
            for (List<Integer> range : (List<List<Integer>>) style.get("range")) {
                for (int r = range.get(0); r < range.get(0) + range.get(2); r++) {
                    for (int c = range.get(1); c < range.get(1) + range.get(3); c++) {
                        cells.add(r + "," + c);
                    }
                }
            }
        }
        return cells;
    }
}
