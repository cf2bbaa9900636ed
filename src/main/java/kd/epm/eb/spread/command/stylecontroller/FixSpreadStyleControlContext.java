package kd.epm.eb.spread.command.stylecontroller;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * Styles set on a fixed report are gathered as cell blocks in sheet coordinates.
 */
public class FixSpreadStyleControlContext {

    private IEbSpreadManager ebSpreadManager;
    /**
     * Starts empty. Controllers add to it, and the plug-in then sends it through setCellStyle.
     */
    private List<AreasStyle> areasStyles = new ArrayList<>();

    public FixSpreadStyleControlContext(IEbSpreadManager ebSpreadManager) {
        this.ebSpreadManager = ebSpreadManager;
    }

    public IEbSpreadManager getEbSpreadManager() {
        return ebSpreadManager;
    }

    /**
     * Returns the live list; adding to it is how a controller records a style.
     */
    public List<AreasStyle> getAreasStyles() {
        return areasStyles;
    }
}
