// Stand-in for the form platform: one row of an entity, values by property name.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A property holds a plain value, another DynamicObject (a reference) or a DynamicObjectCollection
 * (an entry). The typed getters convert numbers and strings holding numbers; a missing value gives
 * 0, null or false.
 */
public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public long getLong(String name) {
        Number n = toNumber(values.get(name));
        return n == null ? 0L : n.longValue();
    }

    public int getInt(String name) {
        Number n = toNumber(values.get(name));
        return n == null ? 0 : n.intValue();
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : String.valueOf(v);
    }

    public boolean getBoolean(String name) {
        Object v = values.get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim()));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = values.get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    // A reference stands for its id, as a reference field does in the platform.
    private static Number toNumber(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).get("id");
        }
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    @Override
    public String toString() {
        return (type == null ? "?" : type.getName()) + values;
    }
}
