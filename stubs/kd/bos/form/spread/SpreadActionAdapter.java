// Stand-in for the form platform: base of Spread actions, holding the form plug-in they serve.
package kd.bos.form.spread;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;

public class SpreadActionAdapter implements ISpreadAction {

    protected AbstractFormPlugin plugin;

    public SpreadActionAdapter(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void updateCellValue(SpreadEvent e) {
    }
}
