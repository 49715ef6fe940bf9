/*
 * A one-method callback that receives the result of an action as a value of type T.
 */
package com.talrizo.core.business;

/**
 * Told the result of an action.
 */
public interface ActionCallback<T> {
    void onResult(T data);
}
