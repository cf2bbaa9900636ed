package kd.epm.eb.spread.listener;

import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.control.ISpreadContainer;

/**
 * A plug-in that owns a spread control: its container and the current selection.
 */
public interface ISpreadBaseSupport {

    /**
     * The container through which the plug-in sends values, styles and visibility to the client.
     */
    ISpreadContainer getspreadContainer();

    /**
     * Stores the selection that the spread actions report.
     */
    void setSpreadSelector(SpreadSelector spreadSelector);
}
