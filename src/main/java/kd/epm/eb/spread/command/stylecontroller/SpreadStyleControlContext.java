/*
 * Holds the spread manager for dynamic-report style controllers and gathers the styled blocks they
 * add.
 */
package kd.epm.eb.spread.command.stylecontroller;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class SpreadStyleControlContext {

    private IEbSpreadManager ebSpreadManager;
    private List<AreasStyle> areasStyles = new ArrayList<>();

    public SpreadStyleControlContext(IEbSpreadManager ebSpreadManager) {
        this.ebSpreadManager = ebSpreadManager;
    }

    public IEbSpreadManager getEbSpreadManager() {
        return ebSpreadManager;
    }

    public List<AreasStyle> getAreasStyles() {
        // Returns the live list, which starts empty, so controllers add their styles straight into
        // it.
        return areasStyles;
    }
}
