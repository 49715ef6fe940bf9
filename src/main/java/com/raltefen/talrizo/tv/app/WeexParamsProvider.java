/*
 * Declares one call, getParams, through which a Weex page gets its params as string pairs.
 */
package com.raltefen.talrizo.tv.app;

import java.util.Map;

/**
 * Gives the params that a Weex page reads.
 */
public interface WeexParamsProvider {
    Map<String, String> getParams();
}
