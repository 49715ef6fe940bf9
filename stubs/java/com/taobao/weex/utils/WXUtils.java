/*
 * Stand-in for the Weex SDK (a renderer, not rebuilt here): only the members that the app calls,
 * enough for the app's Weex pages and components to run.
 */
package com.taobao.weex.utils;

public class WXUtils {
    /** A number from a property value such as 32, "32" or "32px"; NaN when it has none. */
    public static float getFloat(Object value) {
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        try {
            return Float.parseFloat(String.valueOf(value).trim().replace("px", ""));
        } catch (Exception e) {
            return Float.NaN;
        }
    }
}
