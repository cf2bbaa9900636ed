// Stand-in for the form platform: an entry (list of child rows) or a query result.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    public DynamicObjectCollection() {
    }

    // The row type and the parent row are not needed by anything here, so they are not kept.
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
    }
}
