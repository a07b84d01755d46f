/*
 * Callbacks told when a keyed query starts and when it finishes.
 */
package com.xiaomi.vip.model;

public abstract class QueryMonitor {
    public abstract void onQueryBegin(Object key);

    public abstract void onQueryCompleted(Object key);
}
