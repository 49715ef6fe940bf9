/*
 * Stand-in for the Weex SDK (a renderer, not rebuilt here): only the members that the app calls,
 * enough for the app's Weex pages and components to run.
 */
package com.taobao.weex.utils;

import java.util.HashMap;
import java.util.Map;

/** The fonts that pages registered by family name; none until one is put. */
public class TypefaceUtil {
    private static final Map<String, FontDO> fonts = new HashMap<String, FontDO>();

    public static void putFontDO(String fontFamily, FontDO font) {
        fonts.put(fontFamily, font);
    }

    public static FontDO getFontDO(String fontFamily) {
        return fonts.get(fontFamily);
    }
}
