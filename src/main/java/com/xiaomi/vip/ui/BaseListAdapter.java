/*
 * Supplies list rows for subclasses that implement getCount and getView. A recycled row is reused
 * only when its tag holds a holder the given factory recognises; otherwise a fresh row is inflated
 * and tagged with a new holder. getItem and getItemId return fixed defaults. The context used for
 * inflation falls back to the application when none is set.
 */
package com.xiaomi.vip.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.utils.MvLog;

import miui.app.Activity;

public abstract class BaseListAdapter extends BaseAdapter {
    private Context mCtx;

    /**
     * Falls back to the application object when the adapter was built with a null context, so row
     * inflation still has a context.
     */
    public Context getContext() {
        if (mCtx == null) {
            return MiVipAppDelegate.getApp();
        }
        return mCtx;
    }

    public BaseListAdapter(Context ctx) {
        mCtx = ctx;
    }

    // 减少findViewById次数
    public interface IHolderFactory {
        Object createHolder(View itemView);

        boolean isHolderInstance(Object holder);
    }

    public View createItemView(View convertView, IHolderFactory holderFactory, int resViewId) {
        return createItemView(convertView, holderFactory, resViewId, null);
    }

    // Reuses convertView when it carries a matching holder and is not gone, otherwise inflates a new one
    public View createItemView(View convertView, IHolderFactory holderFactory, int resViewId,
                                  ViewGroup parent) {
        boolean create = false;

        if (convertView == null
                || !holderFactory.isHolderInstance(convertView.getTag())) {
            create = true;
        }
        // A non-null row with a foreign holder means rows of different layouts are being recycled
        // into each other; this is only logged.
        if(create && convertView != null) {
            MvLog.warn(this, "This can be improved by implementing Adapter.getItemViewType and getViewTypeCount %s.", convertView);
        }
        if (create || convertView.getVisibility() == View.GONE) {
            // Inflates with getContext(), so a null context is replaced by the application here.
            View newView = LayoutInflater.from(getContext()).inflate(resViewId, parent, false);
            newView.setTag(holderFactory.createHolder(newView));
            convertView = newView;
        }
        return convertView;
    }

    public void setActivity(Activity ctx) {
        mCtx = ctx;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
