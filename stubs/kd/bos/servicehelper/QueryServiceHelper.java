// Stand-in for the form platform: queries the in-memory store, returning plain rows of the listed fields.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /**
     * New rows holding only the comma-separated fields. A path such as dimension.number becomes a
     * key of that name holding the value reached through the reference; a field that cannot be
     * reached is null.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        DynamicObjectType type = new DynamicObjectType(entity);
        for (DynamicObject row : BusinessDataServiceHelper.find(entity, filters)) {
            DynamicObject out = new DynamicObject(type);
            for (String field : fields.split(",")) {
                String name = field.trim();
                if (!name.isEmpty()) {
                    out.set(name, valueAt(row, name.split("\\.")));
                }
            }
            result.add(out);
        }
        return result;
    }

    private static Object valueAt(DynamicObject row, String[] path) {
        Object v = row;
        for (String p : path) {
            if (!(v instanceof DynamicObject)) {
                return null;
            }
            v = ((DynamicObject) v).get(p);
        }
        return v;
    }
}
