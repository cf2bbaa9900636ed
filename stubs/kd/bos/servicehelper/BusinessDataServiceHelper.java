// Stand-in for the form platform: the entity data store, held in memory for the whole process.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Entity name -> rows by id, in the order they were first saved. Ids compare by numeric value.
 * The load methods return the stored rows themselves, with all their properties.
 */
public final class BusinessDataServiceHelper {

    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();
    // Rows saved without an id (null or 0) get one from here, as new rows do in the platform.
    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000_000_000L);

    private BusinessDataServiceHelper() {
    }

    /** Puts the rows in the store, replacing a row of the same entity with the same id. */
    public static synchronized void save(DynamicObject... rows) {
        for (DynamicObject row : rows) {
            Object id = row.get("id");
            if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L)) {
                id = NEXT_ID.getAndIncrement();
                row.set("id", id);
            }
            String entity = row.getDataEntityType().getName();
            STORE.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(id), row);
        }
    }

    public static synchronized DynamicObject loadSingle(Object pk, String entity, String fields) {
        Map<Object, DynamicObject> rows = STORE.get(entity);
        return rows == null || pk == null ? null : rows.get(key(pk));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity, fields);
    }

    /** The rows meeting every filter, by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : find(entity, filters)) {
            result.put(key(row.get("id")), row);
        }
        return result;
    }

    static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        Map<Object, DynamicObject> rows = STORE.get(entity);
        if (rows == null) {
            return result;
        }
        for (DynamicObject row : rows.values()) {
            boolean ok = true;
            for (int i = 0; ok && filters != null && i < filters.length; i++) {
                ok = filters[i] == null || filters[i].matches(row);
            }
            if (ok) {
                result.add(row);
            }
        }
        return result;
    }

    // Numeric ids are keyed as Long so that 5, 5L and "5" find the same row.
    private static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).trim().matches("-?\\d+")) {
            return Long.valueOf(((String) id).trim());
        }
        return id;
    }
}
