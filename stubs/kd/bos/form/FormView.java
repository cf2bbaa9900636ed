// Stand-in for the form platform: an open form held in memory.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Object> controls = new HashMap<>();
    private final List<String> tipNotifications = new ArrayList<>();
    private IFormView parentView;

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void addControl(String key, Object control) {
        controls.put(key, control);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void showTipNotification(String text) {
        tipNotifications.add(text);
    }

    @Override
    public List<String> getTipNotifications() {
        return tipNotifications;
    }
}
