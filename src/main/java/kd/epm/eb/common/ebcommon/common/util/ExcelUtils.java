package kd.epm.eb.common.ebcommon.common.util;

public class ExcelUtils {
    private ExcelUtils() {
    }

    /**
     * Column x and row y, both from 0, as an A1-style position: (0, 0) is "A1", (26, 9) is "AA10".
     */
    public static String xy2Pos(int x, int y) {
        StringBuilder col = new StringBuilder();
        // Base 26 with digits 1-26 and no zero, hence the n - 1. x = 26 gives n = 27, then "A",
        // then n = 1, then "A", so "AA". A negative x gives no letters.
        for (int n = x + 1; n > 0; n = (n - 1) / 26) {
            col.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return col.append(y + 1).toString();
    }
}
