package kd.epm.eb.ebSpread.domain.view;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SpreadSelectorTest {

    @Test
    void positionsAreA1StyleColumnLettersAndOneBasedRows() {
        // Arguments are zero-based start row, start column, end row and end column. Column 27 is
        // 26 + 1, which gives "AB".
        SpreadSelector s = new SpreadSelector(1, 2, 9, 27);
        assertEquals("C2", s.getStartPosition());
        assertEquals("AB10", s.getEndPosition());
        assertEquals("C2:AB10", s.getRangePosition());
        assertEquals("C2:AB10", s.getRect());
        assertTrue(s.isMultiSelectCells());
        // the last one-letter column, the first two-letter ones and the first three-letter one
        assertEquals("Z1:AA1", new SpreadSelector(0, 25, 0, 26).getRect());
        // Column 701 is the last two-letter column, ZZ, and 702 starts AAA.
        assertEquals("ZZ1:AAA1", new SpreadSelector(0, 701, 0, 702).getRect());
        // negative bounds clamp to the first cell
        assertEquals("A1:A1", new SpreadSelector(-1, -1, -1, -1).getRangePosition());
    }
}
