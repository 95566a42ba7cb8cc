/*
 * Two static string helpers: one joins an array with a separator, the other upper-cases the first
 * character.
 */
package com.weldaza.fma.util;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * Joins the parts with the separator. A null array gives "".
     */
    public static String join(String[] parts, String separator) {
        if (parts == null) {
            return "";
        }
        // The separator goes only between parts: {"a", "b", "c"} with ", " gives "a, b, c", a
        // single part gives that part, and an empty array gives "". A null part adds the text
        // "null".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(parts[i]);
        }
        return builder.toString();
    }

    /**
     * Upper-cases the first character, e.g. "samsung" gives "Samsung". Null and "" are returned as given.
     */
    public static String capitalize(String text) {
        if (text == null || text.length() == 0) {
            return text;
        }
        // Only the first char changes, so "sAMSUNG" gives "SAMSUNG".
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
