/*
 * Drives the dynamic cell-lock chain through ReportPlugin and reads the result back as a lock map
 * of the first sheet. Each test makes its own ReportFixture with a distinct number and changes
 * stored rows or the page members or axes of a fresh dynamicReport(). It then opens the report
 * with dyn and compares locks(...) with PLAIN, ALL or a mixed map, while back() checks the colour
 * a locked cell was given. Opening to view, an approved bill, a non-leaf page member or a
 * read-only template lock every cell. Data locks, adjust records, permissions and dimension
 * relations lock single lines, columns or crossings.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import static kd.epm.eb.example.ReportFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.example.ReportFixture;
import kd.epm.eb.spread.baseplugin.ReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * The dynamic lock chain as ReportPlugin runs it. The report: rows Revenue, Cost, Acc (non-leaf),
 * columns Amount, DueDate; locks(...) gives the value cells row by row ("L" locked), e.g.
 * "../../LL/" is the plain report, where only the non-leaf Acc row is locked.
 */
public class DynamicLockControllersTest {
    /**
     * Three value rows of two columns each. The third row stays locked in every plugin run because
     * Acc is not a leaf.
     */
    private static final String PLAIN = "../../LL/";
    /**
     * Every value cell locked, the form expected whenever the whole report is locked.
     */
    private static final String ALL = "LL/LL/LL/";

    @Test
    void allCellLockLocksEverythingDarkWhenOpenedToView() {
        ReportFixture f = new ReportFixture(201);
        ReportPlugin p = ReportFixture.open(new ReportPlugin(), f.dynamicReport(), f.template(1), true);
        assertEquals(ALL, locks(p));
        assertEquals("#E6E8EE", back(p, 1, 1));
        // The ordinary open of the same fixture stays PLAIN, so the all-cell lock came from the
        // view flag passed to open.
        assertEquals(PLAIN, locks(f.openDynamic()));
    }

    @Test
    void approvedBillLocksAllAndStopsTheChain() {
        ReportFixture f = new ReportFixture(202);
        // A bill in status A must leave the plain report unlocked, as the check further down
        // shows.
        f.approveBill("A");
        // a read-only template would lock all in the dark colour if the chain went on
        TemplateModel readOnly = f.template(1);
        save("eb_templateentity", readOnly.getTemplateBaseInfo().getId(), "isReadOnly", true);
        // Status B on this app's process locks everything. The yellow back at 1,1, rather than the
        // dark read-only colour, shows the chain stopped before the read-only template check.
        ReportPlugin submitted = dyn(process(f, bill(f, "B", APP_ID)), readOnly);
        assertEquals(ALL, locks(submitted));
        assertEquals("#FFF8E1", back(submitted, 1, 1));
        assertEquals(ALL, locks(dyn(process(f, bill(f, "C", APP_ID)), f.template(1))));
        assertEquals(PLAIN, locks(f.openDynamic()));
        // the app id is the parent view's: a bill of another app does not lock
        assertEquals(PLAIN, locks(dyn(process(f, bill(f, "B", "other")), f.template(1))));
    }

    @Test
    void pageViewDimNoLeafLocksAllOnPageMemberSchemeTemplateOrPermission() {
        ReportFixture f = new ReportFixture(203);
        assertEquals(PLAIN, locks(f.openDynamic()));
        EbSpreadManager nonLeaf = f.dynamicReport();
        nonLeaf.getPageViewDims().put(ENTITY, member("Org", false));
        ReportPlugin p = dyn(nonLeaf, f.template(1));
        assertEquals(ALL, locks(p));
        assertEquals("#E6E8EE", back(p, 1, 1));
        EbSpreadManager noMember = f.dynamicReport();
        // A page dimension whose member is null is passed over, and the report stays PLAIN.
        noMember.getPageViewDims().put(CURRENCY, null);
        assertEquals(PLAIN, locks(dyn(noMember, f.template(1))));
        // The process row is saved with rptschemeclosed true. With only the process id set, the
        // report stays plain; it locks all once the process type is "report".
        EbSpreadManager closed = process(f, f.saveRow("eb_reportprocess", "rptschemeclosed", true).getLong("id"));
        closed.setProcessId(closed.getReportProcessId());
        assertEquals(PLAIN, locks(dyn(closed, f.template(1))));
        closed.setProcessType("report");
        assertEquals(ALL, locks(dyn(closed, f.template(1))));
        TemplateModel readOnly = f.template(1);
        // Marking the stored template row read-only locks every cell.
        save("eb_templateentity", readOnly.getTemplateBaseInfo().getId(), "isReadOnly", true);
        assertEquals(ALL, locks(dyn(f.dynamicReport(), readOnly)));

        ReportFixture perm = new ReportFixture(204);
        // Entity OrgA is read-only and OrgB writable. In Version, only ACTUAL has a write record,
        // and Version forms a permission group.
        perm.saveRow("eb_memberperm", "dimension", ENTITY, "member", "OrgA", "perm", "read");
        perm.saveRow("eb_memberperm", "dimension", ENTITY, "member", "OrgB", "perm", "write");
        perm.saveRow("eb_memberperm", "dimension", VERSION, "member", "ACTUAL", "perm", "write");
        perm.saveRow("eb_permdimgroup", "dimnums", VERSION);
        // OrgA is read-only
        assertEquals(ALL, locks(dyn(page(perm, VERSION, "ACTUAL"), perm.template(1))));
        // OrgB together with ACTUAL passes both checks, so only the non-leaf row locks.
        assertEquals(PLAIN, locks(dyn(page(perm, ENTITY, "OrgB", VERSION, "ACTUAL"), perm.template(1))));
        // V1 cannot be written in the Version dimension of the permission group
        assertEquals(ALL, locks(dyn(page(perm, ENTITY, "OrgB"), perm.template(1))));
    }

    @Test
    void noLeafLocksNonLeafReadOnlyAndOccupiedChangeTypeLines() {
        ReportFixture f = new ReportFixture(205);
        // A read-only Cost member adds the Cost row to the locked lines.
        f.saveRow("eb_memberperm", "dimension", ACCOUNT, "member", "Cost", "perm", "read");
        assertEquals("../LL/LL/", locks(f.openDynamic()));
        EbSpreadManager m = f.dynamicReport();
        // With ChangeType added to the columns and DueDate paired with Execute, that column locks
        // in the Revenue row too, giving ".L/LL/LL/".
        m.getColpartitionDims().add(CHANGETYPE);
        m.getColpartitionDimMems().set(1, Arrays.asList(new CellDimMember(METRIC, "Amount"), new CellDimMember(CHANGETYPE, "CurrentPeriod")));
        m.getColpartitionDimMems().set(2, Arrays.asList(new CellDimMember(METRIC, "DueDate"), new CellDimMember(CHANGETYPE, "Execute")));
        assertEquals(".L/LL/LL/", locks(dyn(m, f.template(1))));
    }

    @Test
    void dataLockLocksAllTheLineOrTheCellItCovers() {
        ReportFixture f = new ReportFixture(206);
        // The lock covers OrgA, M01, V1, Budget and Cost. On the default page this locks only the
        // Cost row, in yellow.
        f.dataLock("OrgA", "M01", "V1", "Budget", "Cost");
        ReportPlugin p = f.openDynamic();
        assertEquals("../LL/LL/", locks(p));
        assertEquals("#FFF8E1", back(p, 2, 1));
        assertEquals(PLAIN, locks(dyn(page(f, ENTITY, "OrgB"), f.template(1))));
        // With Cost itself as the page's Account, the whole report is covered and locks dark. With
        // Revenue on the page, nothing beyond the plain map locks.
        p = dyn(page(f, ACCOUNT, "Cost"), f.template(1));
        assertEquals(ALL, locks(p));
        assertEquals("#E6E8EE", back(p, 1, 1));
        assertEquals(PLAIN, locks(dyn(page(f, ACCOUNT, "Revenue"), f.template(1))));
        // Entity on the columns: only the crossing of the OrgA column and the Cost row
        EbSpreadManager m = f.dynamicReport();
        // Entity moves from the page to the columns, so only the cell where the OrgA column
        // crosses the Cost row is covered.
        m.getPageViewDims().remove(ENTITY);
        m.getColpartitionDims().add(ENTITY);
        m.getColpartitionDimMems().set(1, Arrays.asList(new CellDimMember(METRIC, "Amount"), new CellDimMember(ENTITY, "OrgA")));
        m.getColpartitionDimMems().set(2, Arrays.asList(new CellDimMember(METRIC, "DueDate"), new CellDimMember(ENTITY, "OrgB")));
        assertEquals("../L./LL/", locks(dyn(m, f.template(1))));
        // a row without its Account member is skipped; the rows after it are still checked
        m.getRowpartitionDimMems().set(1, Collections.singletonList((CellDimMember) null));
        // Only the data-lock controller runs here, without the plugin, and the expected map has
        // the Acc row unlocked.
        new DataLockCellLockController().control(new SpreadLockContext(m, f.template(1)));
        assertEquals("../L./../", locks(m));
    }

    @Test
    void adjustDecomposeLocksDecomposeAuditTrailAndAdjustedCells() {
        ReportFixture f = new ReportFixture(207);
        assertEquals(PLAIN, locks(f.openDynamic()));
        // Decompose as the page's audit trail locks every cell.
        assertEquals(ALL, locks(dyn(page(f, AUDITTRAIL, "Decompose"), f.template(1))));
        EbSpreadManager m = f.dynamicReport();
        m.getPageViewDims().remove(AUDITTRAIL);
        // With AuditTrail on the columns and Decompose in column 2, that column locks in the
        // Revenue and Cost rows as well.
        m.getColpartitionDims().add(AUDITTRAIL);
        m.getColpartitionDimMems().set(1, Arrays.asList(new CellDimMember(METRIC, "Amount"), new CellDimMember(AUDITTRAIL, "EntityInput")));
        m.getColpartitionDimMems().set(2, Arrays.asList(new CellDimMember(METRIC, "DueDate"), new CellDimMember(AUDITTRAIL, "Decompose")));
        assertEquals(".L/.L/LL/", locks(dyn(m, f.template(1))));

        ReportFixture adjusted = new ReportFixture(208);
        // Roots must be in place before the adjust record is saved, since adjust records are
        // matched on long numbers. The adjusted Revenue/Amount cell then locks at 1,1.
        roots(adjusted);
        adjusted.adjustRecord(ENTITY, "OrgA", ACCOUNT, "Revenue", PERIOD, "M01", VERSION, "V1", DATATYPE, "Budget",
                AUDITTRAIL, "EntityInput", CURRENCY, "CNY", CHANGETYPE, "CurrentPeriod", METRIC, "Amount");
        assertEquals("L./../LL/", locks(adjusted.openDynamic()));
        assertEquals(PLAIN, locks(dyn(page(adjusted, ENTITY, "OrgB"), adjusted.template(1))));
    }

    @Test
    void dimRelationLocksCellsThatBreakTheRelation() {
        ReportFixture f = new ReportFixture(209);
        // Account is related to Entity: Revenue may only go with OrgA, and Cost only with OrgB. On
        // the default page, the Cost row breaks the relation and locks dark.
        f.saveRow("eb_dimrelation", "dimension", ACCOUNT, "relateddims", ENTITY);
        f.saveRow("eb_dimmemrelation", "dimension", ACCOUNT, "member", "Revenue", "relateddim", ENTITY, "relatedmember", "OrgA");
        f.saveRow("eb_dimmemrelation", "dimension", ACCOUNT, "member", "Cost", "relateddim", ENTITY, "relatedmember", "OrgB");
        ReportPlugin p = f.openDynamic();
        assertEquals("../LL/LL/", locks(p));
        assertEquals("#E6E8EE", back(p, 2, 1));
        assertEquals("LL/../LL/", locks(dyn(page(f, ENTITY, "OrgB"), f.template(1))));
        // A fresh fixture without relation rows stays PLAIN.
        assertEquals(PLAIN, locks(new ReportFixture(210).openDynamic()));
        // target and related dimension on different axes, either way round: each crossing is judged
        String[][] axes = {{ACCOUNT, "Revenue", "Cost", "Acc"}, {ENTITY, "OrgA", "OrgB", "Org"}};
        for (int o = 0; o < 2; o++) {
            String[] rows = axes[o], cols = axes[1 - o];
            EbSpreadManager m = page(f);
            m.getPageViewDims().remove(ENTITY);
            m.setRowpartitionDims(Arrays.asList(rows[0]));
            m.setColpartitionDims(Arrays.asList(cols[0]));
            for (int k = 1; k < 4; k++) {
                m.getRowpartitionDimMems().set(k, Arrays.asList(new CellDimMember(rows[0], rows[k])));
                if (k < 3) {
                    m.getColpartitionDimMems().set(k, Arrays.asList(new CellDimMember(cols[0], cols[k])));
                }
            }
            // Pass 0 locks Revenue×OrgB and Cost×OrgA. Pass 1 locks OrgA×Cost and OrgB×Revenue.
            // Both passes lock the whole third row, so the two passes share one expected map.
            assertEquals(".L/L./LL/", locks(dyn(m, f.template(1))));
        }
    }

    private static ReportPlugin dyn(EbSpreadManager m, TemplateModel t) {
        // Opens the report for editing, that is, without the view flag.
        return ReportFixture.open(new ReportPlugin(), m, t, false);
    }

    private static PageViewDimMember member(String number, boolean leaf) {
        PageViewDimMember member = new PageViewDimMember(number);
        member.setIsleaf(leaf);
        return member;
    }

    /** The dynamic report with page members replaced or added: dimension, member pairs. */
    private static EbSpreadManager page(ReportFixture f, String... dimMembers) {
        EbSpreadManager m = f.dynamicReport();
        // Arguments are read as dimension, member pairs. An odd count makes dimMembers[i + 1] run
        // past the array and throw.
        for (int i = 0; i < dimMembers.length; i += 2) {
            m.getPageViewDims().put(dimMembers[i], new PageViewDimMember(dimMembers[i + 1]));
        }
        return m;
    }

    private static EbSpreadManager process(ReportFixture f, long reportProcessId) {
        EbSpreadManager m = f.dynamicReport();
        m.setReportProcessId(reportProcessId);
        return m;
    }

    /** A report process of its own with one approval bill; returns the process id. */
    private static long bill(ReportFixture f, String status, String appId) {
        // Each call saves a new process row with rptschemeclosed false, so the bill saved next is
        // the only one on that process.
        long process = f.saveRow("eb_reportprocess", "rptschemeclosed", false).getLong("id");
        f.saveRow("eb_approvebill", "reportprocess", process, "appid", appId, "billstatus", status);
        return process;
    }

    /**
     * Puts the top members of these dimensions under a root member, as a real model holds them,
     * so their long numbers read "root!member" (adjust records are matched on long numbers).
     */
    public static void roots(ReportFixture f) {
        // Each entry lists a dimension, then its top members. A root member numbered like the
        // dimension is saved in that dimension's member tree with parent 0, and each listed member
        // is re-parented under it.
        String[][] tops = {{VERSION, "V1", "ACTUAL"}, {DATATYPE, "Budget", "Actual"}, {AUDITTRAIL, "EntityInput", "Decompose"},
                {CURRENCY, "CNY"}, {CHANGETYPE, "CurrentPeriod", "ActualChanges"}, {METRIC, "Amount", "DueDate"}};
        for (String[] top : tops) {
            long root = f.saveRow(SysDimensionEnum.valueOf(top[0]).getMemberTreemodel(), "number", top[0],
                    "dimension", f.dimensionId(top[0]), "parent", 0L).getLong("id");
            for (int i = 1; i < top.length; i++) {
                f.memberRow(top[0], top[i]).set("parent", root);
            }
        }
    }

    private static String locks(ReportPlugin p) {
        return locks(p.getSpreadManager());
    }

    /**
     * Rows and columns start at 1, and getRealMaxRows/getRealMaxCols are exclusive bounds. Each
     * row adds one 'L' or '.' per column, then '/'. For example, a 4 × 3 sheet with only row 3
     * locked gives "../../LL/".
     */
    private static String locks(IEbSpreadManager m) {
        ISheet sheet = m.getEbook().getSheet(0);
        StringBuilder out = new StringBuilder();
        for (int row = 1; row < sheet.getRealMaxRows(); row++) {
            for (int col = 1; col < sheet.getRealMaxCols(); col++) {
                out.append(((StyleCell) sheet.getECell(row, col)).isLocked() ? 'L' : '.');
            }
            out.append('/');
        }
        return out.toString();
    }

    private static String back(ReportPlugin p, int row, int col) {
        return ((StyleCell) p.getSpreadManager().getEbook().getSheet(0).getECell(row, col)).getBackColor();
    }
}
