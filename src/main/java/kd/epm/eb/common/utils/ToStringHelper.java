package kd.epm.eb.common.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class ToStringHelper {
    private ToStringHelper() {
    }

    /**
     * Arrays (nested and primitive too) element by element; JDK types and enums by their own
     * toString; any other object as "Name{field=value, ...}" over its instance fields, so that a
     * class may implement its toString with this method.
     */
    public static String deepToString(Object obj) {
        if (obj == null) {
            return "null";
        }
        Class<?> type = obj.getClass();
        if (type.isArray()) {
            // Wrapping the array in a one-element array lets deepToString handle primitive arrays.
            // The outer brackets are then cut, so int[]{1,2} gives "[1, 2]".
            String text = Arrays.deepToString(new Object[]{obj});
            return text.substring(1, text.length() - 1);
        }
        if (type.isEnum() || type.getName().startsWith("java.")) {
            return String.valueOf(obj);
        }
        StringBuilder sb = new StringBuilder(type.getSimpleName()).append('{');
        String sep = "";
        // Superclass fields follow the class's own fields, up to Object.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(obj);
                } catch (IllegalAccessException | RuntimeException e) {
                    value = "?";
                }
                sb.append(sep).append(field.getName()).append('=');
                // A field holding the object itself prints as (this) to avoid endless recursion.
                sb.append(value == obj ? "(this)" : value != null && value.getClass().isArray() ? deepToString(value) : String.valueOf(value));
                sep = ", ";
            }
        }
        return sb.append('}').toString();
    }
}
