/*
 * Maps the core library's resource ids onto the app's R constants, grouped as styleable and style,
 * so core code can refer to them.
 */
package com.talrizo.core;

import com.raltefen.talrizo.tv.R;

/**
 * The core library's resource ids, as the app's R gives them.
 */
public final class AppAttrs {

    public static final class Styleable {
        /**
         * The attribute array, together with an index into it, for reading the autoLoopDuration
         * attribute.
         */
        public static final int[] app = R.styleable.app;
        public static final int app_autoLoopDuration = R.styleable.app_autoLoopDuration;
    }

    public static final class style {
        public static final int Theme_AppCompat_Light_Translucent_NoActionBar = R.style.Theme_AppCompat_Light_Translucent_NoActionBar;
        public static final int Theme_AppCompat_Light_Translucent_NoActionBar_FullScreen = R.style.Theme_AppCompat_Light_Translucent_NoActionBar_FullScreen;
        public static final int dialogAnim = R.style.dialogAnim;
    }
}
