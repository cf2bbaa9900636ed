package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class IDUtils {
    private IDUtils() {
    }

    public static boolean isNull(Long id) {
        // 0 counts as no id, the same as null.
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    /**
     * Numbers, numeric text and referenced rows (their id) as a Long; anything else (null, blank,
     * "null", not a number) gives 0, which isNull treats as no id.
     */
    public static Long toLong(Object value) {
        if (value instanceof Number) {
            // Decimals are truncated, so 12.9 gives 12.
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value != null) {
            try {
                // Surrounding spaces are trimmed, so " 42 " gives 42; a number outside the long
                // range gives 0.
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }
}
