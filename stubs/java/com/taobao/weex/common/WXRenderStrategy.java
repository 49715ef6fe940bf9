/*
 * Stand-in for the Weex SDK (a renderer, not rebuilt here): only the members that the app calls,
 * enough for the app's Weex pages and components to run.
 */
package com.taobao.weex.common;

public enum WXRenderStrategy {
    APPEND_ASYNC, APPEND_ONCE
}
