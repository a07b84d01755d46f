/*
 * An abstract adapter that joins BaseListAdapter with the SwipeListAdapter contract and adds no
 * members of its own.
 */
package com.xiaomi.vip.ui.widget;

import android.content.Context;

import com.xiaomi.vip.ui.BaseListAdapter;

public abstract class SwipeListAdapterImp extends BaseListAdapter implements SwipeListAdapter {

    public SwipeListAdapterImp(Context context) {
        super(context);
    }

}
