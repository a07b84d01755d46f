/*
 * Feeds a list of Buff to rows built by BuffViewHolder, and gives each row the listener set
 * through setListener.
 */
package com.xiaomi.vip.ui.buff;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.Buff;
import com.xiaomi.vip.ui.BaseListAdapter;

import java.util.ArrayList;
import java.util.List;

public class UpgradeBoostAdapter extends BaseListAdapter {

    /**
     * Starts as the adapter's own empty list. A non-null setData replaces it with the caller's
     * list, so a later setData(null) clears that caller's list.
     */
    private List<Buff> mBuffs = new ArrayList<Buff>();
    private BuffViewHolder.BuffActiveListener mListener;

    public UpgradeBoostAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        return mBuffs.size();
    }

    public void setData(List<Buff> buffs) {
        if (buffs == null) {
            mBuffs.clear();
        } else {
            mBuffs = buffs;
        }
        // Called on both paths, so the list view redraws after a clear as well as after a
        // replacement.
        notifyDataSetChanged();
    }

    public void setListener(BuffViewHolder.BuffActiveListener listener) {
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View root = createItemView(convertView, BuffViewHolder.FACTORY, R.layout.upgrade_boost_item, parent);
        BuffViewHolder holder = (BuffViewHolder) root.getTag();
        // initialize runs on every bind, so reused rows look up their views again and pick up the
        // current listener.
        holder.initialize(root, mListener);
        holder.updateUI(mBuffs.get(position));
        return root;
    }
}
