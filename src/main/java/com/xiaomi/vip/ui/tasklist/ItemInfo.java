/*
 * Contract for task-list rows: a type number and a view builder.
 */
package com.xiaomi.vip.ui.tasklist;

import android.view.View;
import android.view.ViewGroup;

abstract class ItemInfo {
    public abstract int getType();
    public abstract View getView(TaskListAdapter adapter, View view, ViewGroup parent);
}
