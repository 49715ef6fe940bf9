/*
 * Stand-in for the Weex SDK (a renderer, not rebuilt here): only the members that the app calls,
 * enough for the app's Weex pages and components to run.
 */
package com.taobao.weex.utils;

import android.graphics.Typeface;

public class FontDO {
    private final Typeface typeface;

    /**
     * Takes a ready Typeface here; Weex builds FontDO from a family name and a font source.
     */
    public FontDO(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
