/* Stand-in for the doubango NGN engine (org.doubango.ngn). */
package org.doubango.ngn.utils;

public final class NgnStringUtils {
    private NgnStringUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String emptyValue() {
        return "";
    }

    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
