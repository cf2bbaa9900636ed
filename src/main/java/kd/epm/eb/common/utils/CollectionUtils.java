/*
 * Static collection helpers that cannot be instantiated.
 */
package kd.epm.eb.common.utils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CollectionUtils {
    private CollectionUtils() {
    }

    @SafeVarargs
    public static <T> Set<T> asSet(T... items) {
        // LinkedHashSet keeps first-seen order and drops duplicates, so asSet(b, a, b) gives [b,
        // a].
        return new LinkedHashSet<>(Arrays.asList(items));
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
