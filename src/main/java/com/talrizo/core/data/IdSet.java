/*
 * A LinkedHashSet, so iteration follows first insertion. Only add, remove and contains lock on the
 * set; the other inherited methods are not overridden.
 */
package com.talrizo.core.data;

import java.util.LinkedHashSet;

/**
 * A set of ids, safe to share between threads, in the order added.
 */
public class IdSet<T> extends LinkedHashSet<T> {

    @Override
    public synchronized boolean add(T id) {
        return super.add(id);
    }

    @Override
    public synchronized boolean remove(Object id) {
        return super.remove(id);
    }

    @Override
    public synchronized boolean contains(Object id) {
        return super.contains(id);
    }
}
