/*
 * Lenient converters for loosely typed values taken from the raw result maps.
 */
package cn.jalsavel.util;

/**
 * 取值转换：null 仍为 null，数字和数字字符串会被转换，无法转换时为 null
 */
public class StringUtil {

    public static String getString(Object obj) {
        return obj == null ? null : obj.toString();
    }

    public static Long getLong(Object obj) {
        if (obj instanceof Number) {
            // Any Number is cut to a long, so 3.9 becomes 3.
            return ((Number) obj).longValue();
        }
        try {
            // Text is trimmed first, so " 42 " gives 42, while "4.5" or "abc" gives null instead
            // of throwing.
            return obj == null ? null : Long.valueOf(obj.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Integer getInteger(Object obj) {
        Long value = getLong(obj);
        // intValue keeps only the low 32 bits, so a value beyond the int range wraps around.
        return value == null ? null : value.intValue();
    }

    public static Boolean getBoolean(Object obj) {
        if (obj == null || obj instanceof Boolean) {
            return (Boolean) obj;
        }
        // Boolean.valueOf is true only for "true" in any letter case, so "yes" or the number 1
        // gives false.
        return Boolean.valueOf(obj.toString().trim());
    }

    public static boolean isEmpty(String str) {
        // No trimming is done, so " " counts as not empty.
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
