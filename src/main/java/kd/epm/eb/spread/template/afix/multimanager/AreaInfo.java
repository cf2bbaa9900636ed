package kd.epm.eb.spread.template.afix.multimanager;

/**
 * The area a sheet position falls in, with the position relative to the area's value start
 * (negative inside the area's headers).
 */
public class AreaInfo {

    private MultiAreaManager multiAreaManager;
    private int relativerow;
    private int relativecol;

    /**
     * Positions are relative to the value start. Example: with the value start at sheet row 5,
     * sheet row 3 gives relativerow -2, inside the column headers.
     */
    public AreaInfo(MultiAreaManager multiAreaManager, int relativerow, int relativecol) {
        this.multiAreaManager = multiAreaManager;
        this.relativerow = relativerow;
        this.relativecol = relativecol;
    }

    public MultiAreaManager getMultiAreaManager() {
        return multiAreaManager;
    }

    public int getRelativerow() {
        return relativerow;
    }

    public int getRelativecol() {
        return relativecol;
    }
}
