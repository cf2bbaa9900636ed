// Stand-in for the form platform: one client call on a Spread control (source = the control).
package kd.bos.form.spread.event;

import java.util.EventObject;

import kd.bos.form.spread.SpreadPostDataInfo;

public class SpreadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient SpreadPostDataInfo postData;

    public SpreadEvent(Object source, SpreadPostDataInfo postData) {
        super(source);
        this.postData = postData;
    }

    public SpreadPostDataInfo getPostData() {
        return postData;
    }
}
