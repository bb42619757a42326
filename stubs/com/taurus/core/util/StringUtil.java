// Stand-in for the platform framework's string helpers (com.taurus.core.util), which no registry serves.
package com.taurus.core.util;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
