/*
 * Stand-in for the Weex SDK (a renderer, not rebuilt here): only the members that the app calls,
 * enough for the app's Weex pages and components to run.
 */
package com.taobao.weex.utils;

import android.graphics.Color;

public class WXResourceUtils {
    /** The colour of a CSS colour text such as "#ff0000"; transparent when it can't be read. */
    public static int getColor(String color) {
        try {
            return Color.parseColor(color.trim());
        } catch (Exception e) {
            // Weex's getColor also reads rgb(), rgba() and #fff forms, and gives Integer.MIN_VALUE
            // for text it can't read.
            return Color.TRANSPARENT;
        }
    }
}
