// Stand-in for the form platform: an open form, with its page cache, controls and notifications.
package kd.bos.form;

import java.util.List;

public interface IFormView {

    IPageCache getPageCache();

    IFormView getParentView();

    FormShowParameter getFormShowParameter();

    <T> T getControl(String key);

    void showTipNotification(String text);

    /** The texts shown with showTipNotification, in order. */
    List<String> getTipNotifications();
}
