package kd.epm.eb.spread.command.event;

import kd.epm.eb.ebSpread.domain.view.SpreadSelector;

/**
 * Hooks a plug-in offers to the spread actions.
 */
public interface SpreadActionListener {

    /**
     * Called on a cell click, with the current selection.
     */
    void cellClick(SpreadSelector spreadSelector);

    /**
     * The listener answers through the event's cancel, reset and clear fields, not through a
     * return value.
     */
    void cellValueUpdate(CellValueEvent event);
}
