/*
 * Checks that an adjusted record colours only its own cell with ADJUSTED. Each fixture gets one
 * adjustment. The dynamic report is then scanned cell by cell for that back colour, and the fixed
 * report's cell styles, as sent to the Spread, are filtered by it. Fixture 240 adjusts OrgA and
 * expects one cell, row 1 column 1, and one range; fixture 241 adjusts OrgB and expects neither.
 */
package kd.epm.eb.spread.command.stylecontroller.styleset;

import static kd.epm.eb.example.ReportFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.epm.eb.example.ReportFixture;
import kd.epm.eb.spread.baseplugin.ReportPlugin;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * Adjusted data is coloured #DEE6FC: on the sheet's StyleCell in a dynamic report (through
 * PageViewDimNoLeafController), as an area style in a fixed one.
 */
class CellMarkerForAdjustDataColorControllerTest {
    private static final String ADJUSTED = "#DEE6FC";

    @Test
    void colorsOnlyTheAdjustedCell() {
        ReportFixture f = new ReportFixture(240);
        adjust(f, "OrgA");
        assertEquals("[1,1]", dynamicColored(f.openDynamic()));
        assertEquals("[[[1, 1, 1, 1]]]", fixedColored(f.openFixed()));

        ReportFixture other = new ReportFixture(241);
        adjust(other, "OrgB");
        assertEquals("[]", dynamicColored(other.openDynamic()));
        assertEquals("[]", fixedColored(other.openFixed()));
    }

    /** An adjustment on Revenue / Amount with the report's other page members. */
    private static void adjust(ReportFixture f, String entity) {
        // Only the entity differs between the two calls, so the expected difference in colouring
        // rests on it.
        f.adjustRecord(ENTITY, entity, ACCOUNT, "Revenue", PERIOD, "M01", VERSION, "V1", DATATYPE, "Budget",
                AUDITTRAIL, "EntityInput", CURRENCY, "CNY", CHANGETYPE, "CurrentPeriod", METRIC, "Amount");
    }

    private static String dynamicColored(ReportPlugin p) {
        ISheet sheet = p.getSpreadManager().getEbook().getSheet(0);
        List<String> cells = new ArrayList<>();
        for (int row = 0; row < sheet.getRealMaxRows(); row++) {
            for (int col = 0; col < sheet.getRealMaxCols(); col++) {
                // The cast assumes every cell up to getRealMaxRows by getRealMaxCols is a
                // StyleCell. A match is written as "row,col", so the one expected cell prints as
                // [1,1].
                if (ADJUSTED.equals(((StyleCell) sheet.getECell(row, col)).getBackColor())) {
                    cells.add(row + "," + col);
                }
            }
        }
        return cells.toString();
    }

    private static String fixedColored(ReportPlugin p) {
        List<Object> ranges = new ArrayList<>();
        for (Map<String, Object> style : spread(p).getCellStyles()) {
            // Fixed reports carry the colour in style maps, with bkc as the back colour; each
            // match's range value is collected just as sent.
            if (ADJUSTED.equals(style.get("bkc"))) {
                ranges.add(style.get("range"));
            }
        }
        return ranges.toString();
    }
}
