/*
 * Runs the report plug-in end to end against fixture model 1 and prints what each step leaves
 * behind, without asserting anything. The model first gets a data lock on Cost for
 * OrgA/M01/V1/Budget, a saved approval bill and an adjustment on Revenue/Amount. A dynamic report
 * is then opened, and a selection, edits, a clear, a plug-in call, an F7 lookup and the formula
 * panel are posted to its Spread control. Last, a fixed report of two areas gets a value, an
 * out-of-range cell and a paste into its float cells.
 */
package kd.epm.eb.example;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.epm.eb.spread.baseplugin.ReportPlugin;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * Plays the platform: lays a small model in the data store, opens a dynamic and a fixed report
 * through ReportPlugin and posts client calls to the spread control, printing what results.
 */
public class ReportExample {

    /**
     * The report form of the example: a plug-in method the client can invoke, and the F7 lookup.
     */
    public static class BudgetReportPlugin extends ReportPlugin {
        /**
         * Found by name through the invokePluginMethod call below, and receives the posted
         * parameter map, which carries the rows list.
         */
        public void showRows(Map<String, Object> params) {
            System.out.println("  plug-in method showRows called with " + params);
        }

        @Override
        public void spreadF7LookUpData(LookUpDataArgs args) {
            // The test expects this only when lookupInfo holds a "value" key; a "text" key does
            // not reach the plug-in.
            System.out.println("  F7 lookup at r=" + args.getR() + " c=" + args.getC() + " for \"" + args.getValue() + "\"");
        }
    }

    public static void main(String[] args) {
        // Model id 1 makes every stored id 1001, 1002 and so on, so this run shares no rows or
        // per-model caches with the tests, which use 110 and 120.
        ReportFixture model = new ReportFixture(1);
        // A null account here would lock any account; only Cost is locked, and print marks locked
        // cells with "*".
        model.dataLock("OrgA", "M01", "V1", "Budget", "Cost");
        model.approveBill("A");
        // Dimension and member pairs; the fixture sorts them by dimension and writes them both to
        // the store and to the SQL table.
        model.adjustRecord(ReportFixture.ENTITY, "OrgA", ReportFixture.ACCOUNT, "Revenue", ReportFixture.PERIOD, "M01",
                ReportFixture.VERSION, "V1", ReportFixture.DATATYPE, "Budget", ReportFixture.AUDITTRAIL, "EntityInput",
                ReportFixture.CURRENCY, "CNY", ReportFixture.CHANGETYPE, "CurrentPeriod", ReportFixture.METRIC, "Amount");
        System.out.println("Model 1: Cost of OrgA/M01/V1/Budget is data-locked, Revenue/Amount has an adjustment.");

        // false is put in the page cache as lockAllReport; template type 1 is used for the dynamic
        // report and 2 for the fixed one.
        BudgetReportPlugin dynamic = ReportFixture.open(new BudgetReportPlugin(), model.dynamicReport(), model.template(1), false);
        IEbSpreadManager manager = dynamic.getSpreadManager();
        System.out.println("\n== Dynamic report opened (* = locked)");
        System.out.print(ReportFixture.print(manager.getEbook().getSheet(0)));
        Spread spread = ReportFixture.spread(dynamic);
        System.out.println("styles sent: " + spread.getCellStyles());

        SpreadPostDataInfo selection = new SpreadPostDataInfo();
        // Indices come out of order and include -1; going by the test, they are sorted and -1 is
        // dropped, giving rows 1 to 2 and columns 1 to 2.
        selection.setSelRows(Arrays.asList(2, 1, -1));
        selection.setSelCols(Arrays.asList(2, 1));
        spread.invoke("selectedSpread", selection);
        System.out.println("\nselected rows 2,1,-1 / cols 2,1 -> " + dynamic.getSpreadSelector());

        // Row, column, value triples: " 1200 " is trimmed, (1,234.50) becomes -1234.50, the text
        // date in DueDate at (1,2) is stored as a number, and row 3 is the parent Acc.
        ReportFixture.postValues(dynamic, 1, 1, " 1200 ", 2, 1, "(1,234.50)", 1, 2, "2026-03-31", 3, 1, "7");
        // Clearing a cell, as the blank in the test does, leaves a null value and puts its "r,c"
        // key into getToDeleteData.
        ReportFixture.postValues(dynamic, 3, 1, "");
        System.out.println("\n== After editing: 1200, (1,234.50), a date in the DueDate metric, then clearing Acc/Amount");
        System.out.print(ReportFixture.print(dynamic.getSpreadManager().getEbook().getSheet(0)));
        // isValueUpdate is "1" after an accepted edit and "0" when a post changed no value cell.
        System.out.println("cells to delete: " + dynamic.getSpreadManager().getToDeleteData()
                + ", isValueUpdate=" + dynamic.getPageCache().get("isValueUpdate"));

        Map<String, Object> invoke = new HashMap<>();
        // invokemethod names the plug-in method; failures thrown by it come back as exceptions, as
        // the tests show.
        invoke.put("invokemethod", "showRows");
        invoke.put("rows", Arrays.asList(1, 2));
        System.out.println();
        ReportFixture.postInvoke(dynamic, "invokePluginMethod", invoke);
        Map<String, Object> lookup = new HashMap<>();
        lookup.put("r", 1);
        lookup.put("c", 0);
        Map<String, Object> lookupInfo = new HashMap<>();
        lookupInfo.put("value", "Rev");
        lookup.put("lookupInfo", lookupInfo);
        ReportFixture.postInvoke(dynamic, "getLookupData", lookup);
        ReportFixture.postInvoke(dynamic, "showFormulaPanel", new HashMap<>());
        System.out.println("  tips: " + dynamic.getView().getTipNotifications());

        ReportPlugin fixed = ReportFixture.open(new BudgetReportPlugin(), model.fixedReport(), model.template(2), false);
        Spread fixedSpread = ReportFixture.spread(fixed);
        System.out.println("\n== Fixed report opened: styles sent " + fixedSpread.getCellStyles());
        // Report cell (1,1) is the first value cell of area A1:C4 and maps to data-sheet cell
        // (0,0); (10,10) lies outside both areas.
        ReportFixture.postValues(fixed, 1, 1, "42", 10, 10, "outside");
        // Rows 6 and 7 are float cells of the second area, one given by member number and one by
        // name; both resolve to members, their names are written back and both rows go into
        // refreshRows.
        ReportFixture.postValues(fixed, 6, 0, "Revenue", 7, 0, "Cost name");
        for (MultiAreaManager area : fixed.getSpreadManager().getMultiAreaManager()) {
            System.out.println("area " + area.getAreaIndex() + " (value cells; its locks go out as the styles above):");
            // Printed at data-sheet coordinates, which are offset from the report by the area's
            // value start.
            System.out.print(ReportFixture.print(area.getData().getDataSheet()));
            StringBuilder members = new StringBuilder();
            for (List<CellDimMember> line : area.getRowpartitionDimMems()) {
                // A line with no member yet prints "-".
                members.append(line == null || line.get(0) == null ? "-" : line.get(0).getDimMemberNumber()).append(' ');
            }
            System.out.println("  row members: " + members);
        }
        System.out.println("cells sent back after the paste: " + fixedSpread.getUpdatedCells()
                + ", rows to refresh: " + fixed.getPageCache().get("refreshRows"));
    }
}
