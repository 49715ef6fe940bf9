package com.talrizo.core.bean;

import java.io.Serializable;

/**
 * Base of the beans that the server sends and the caches keep.
 */
public class BaseBean implements Serializable {
}
