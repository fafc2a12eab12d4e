/*
 * Stand-in for the app's string helpers.
 */
package com.bytedance.common.utility;

public class StringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
