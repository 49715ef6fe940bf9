/*
 * Subclasses report isLoaded and do the loading. init calls load only while isLoaded is false,
 * under the instance lock, so two threads calling init at once load once.
 */
package com.talrizo.core.manager;

import android.content.Context;

/**
 * A manager whose data is loaded once, on the first init.
 */
public abstract class BaseManager {

    protected abstract boolean isLoaded();

    protected abstract void load(Context context);

    public synchronized void init(Context context) {
        if (!isLoaded()) {
            load(context);
        }
    }

    /** Forgets what was loaded. */
    public void clear() {
    }
}
