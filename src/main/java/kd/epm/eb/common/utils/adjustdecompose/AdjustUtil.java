/*
 * Helpers for dimension-to-member maps kept as json text: parsing that never throws, serialization
 * with sorted keys, and removal of None members from dimensions that are not preset. A dimension's
 * Dimension in the model cache decides whether it is preset. When the cache has no entry, a number
 * that matches a SysDimensionEnum name counts as preset. getStateFilter builds the query condition
 * on the state column from a StateEnum code.
 */
package kd.epm.eb.common.utils.adjustdecompose;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.StateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;

public class AdjustUtil {
    /**
     * disableHtmlEscaping keeps characters such as <, > and = literal in the json instead of
     * writing unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * TypeToken keeps the generic type, so Gson builds a Map<String, String>.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, String>>() { }.getType();
    private static final String NONE = "None";

    private AdjustUtil() {
    }

    /** Dimension number -> member number from the json; empty for blank or unreadable json. */
    public static Map<String, String> parseMap(String json) {
        // Whitespace-only text is treated as blank too.
        if (StringUtils.isEmpty(json) || json.trim().isEmpty()) {
            return new HashMap<>(0);
        }
        try {
            // Gson returns null for the literal json null, which becomes an empty map below.
            Map<String, String> map = GSON.fromJson(json, MAP_TYPE);
            // The copy is always a HashMap, whatever map class Gson built.
            return map == null ? new HashMap<>(0) : new HashMap<>(map);
        } catch (JsonParseException e) {
            return new HashMap<>(0);
        }
    }

    /** The map as json with its keys sorted, so equal maps give equal text. */
    public static String toJsonString(Map<String, String> map) {
        // The TreeMap orders keys, e.g. {b=1, a=2} becomes {"a":"2","b":"1"}; null becomes {}.
        return GSON.toJson(map == null ? new TreeMap<String, String>() : new TreeMap<>(map));
    }

    /** A new map without the user-defined (not preset) dimensions whose member is "None". */
    public static Map<String, String> removeUserdefinedNoneDimens(Map<String, String> map, IModelCacheHelper modelCache) {
        Map<String, String> result = new HashMap<>(16);
        if (map == null) {
            return result;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // An entry is dropped only when its member is None and its dimension is not preset.
            // With no cache, Entity=None stays, while a user dimension X=None is removed.
            if (!NONE.equals(entry.getValue()) || isPreset(entry.getKey(), modelCache)) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    private static boolean isPreset(String dimNumber, IModelCacheHelper modelCache) {
        // The cache decides whenever it knows the dimension; the enum names are only a fallback.
        Dimension dim = modelCache == null ? null : modelCache.getDimension(dimNumber);
        if (dim != null) {
            return dim.isPreset();
        }
        for (SysDimensionEnum e : SysDimensionEnum.values()) {
            if (e.getNumber().equals(dimNumber)) {
                return true;
            }
        }
        return false;
    }

    public static QFilter getStateFilter(StateEnum state) {
        return new QFilter("state", "=", state.getCode());
    }
}
