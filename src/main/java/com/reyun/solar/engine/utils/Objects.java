/*
 * Null and string-emptiness checks; a null string counts as empty, so isNotEmpty is false for both
 * null and "".
 */
package com.reyun.solar.engine.utils;

public final class Objects {

    private Objects() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isNull(Object value) {
        return value == null;
    }

    public static boolean isNotNull(Object value) {
        return value != null;
    }
}
