// Stand-in for the form platform: base of form plug-ins; the platform calls the hooks in order.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class AbstractFormPlugin {

    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    /** First hook: register the listeners on the form's controls. */
    public void registerListener(EventObject e) {
    }

    /** Second hook: the form's data is bound. */
    public void afterBindData(EventObject e) {
    }
}
