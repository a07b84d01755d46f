/*
 * Shows the finish rules of one target as list rows. setData copies the target's rules and id,
 * then refreshes the list. getView reuses or inflates a row, gets its TargetDetailHolder from the
 * view's tag and binds the row's rule with the shared color and image loader. onItemClicked reads
 * that holder back from a clicked view and passes its bound rule to TargetUtils.
 */
package com.xiaomi.vip.ui.targetlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.protocol.TargetInfo;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.TargetUtils;

import java.util.ArrayList;
import java.util.List;

public class TargetDetailAdapter extends BaseListAdapter {

    /**
     * Backing list for getCount/getItem; it starts empty so the adapter can be shown before
     * setData is called.
     */
    private List<TargetInfo.TargetFinishRule> mTasks = new ArrayList<>();
    private int mForegroundColor;
    private long mTargetId;
    /**
     * One loader is created per adapter and shared by every row's holder.
     */
    private SimpleImageLoader mImageLoader;


    public TargetDetailAdapter(Context context) {
        super(context);
        mImageLoader = new SimpleImageLoader();
    }

    public void setData(TargetInfo target, int foregroundColor) {
        mForegroundColor = foregroundColor;
        if (target != null && !ContainerUtil.isEmpty(target.targetFinishRules)) {
            mTargetId = target.targetId;
            mTasks = ContainerUtil.toArrayList(target.targetFinishRules);
        } else {
            mTasks.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return mTasks.get(position);
    }

    @Override
    public int getCount() {
        return mTasks.size();
    }

    public void onItemClicked(View view) {
        Object tag = view.getTag();
        // Only views tagged with a holder react, and holder.data is the rule most recently bound
        // by updateUI.
        if (tag != null && tag instanceof TargetDetailHolder) {
            TargetDetailHolder holder = (TargetDetailHolder) tag;
            TargetUtils.handleFinishRuleAction(view.getContext(), holder.data);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = createItemView(convertView, TargetDetailHolder.FACTORY, R.layout.target_detail_item, parent);

        // The cast relies on the row's tag being a TargetDetailHolder.
        TargetDetailHolder holder = (TargetDetailHolder) convertView.getTag();
        // This runs on every call, so recycled rows look up their child views again before they
        // are bound.
        holder.initialize(convertView);
        holder.updateUI(mTasks.get(position), mTargetId, mForegroundColor, mImageLoader);
        return convertView;
    }
}
