/*
 * Backs a ListView of task categories with a list of TargetGroupInfo entries. setData swaps in a
 * new list on the UI thread and notifies the view. getView recycles rows through
 * CategoryViewHolder.FACTORY and fills each row with its category and one shared
 * SimpleImageLoader.
 */
package com.xiaomi.vip.ui.targetlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.protocol.TargetGroupListInfo;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ContainerUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * task list page(task category)
 */
public class CategoryListAdapter extends BaseListAdapter {

    private SimpleImageLoader mImageLoader;
    private List<TargetGroupListInfo.TargetGroupInfo> mCategories = new ArrayList<TargetGroupListInfo.TargetGroupInfo>();

    public CategoryListAdapter(Context context) {
        super(context);
        mImageLoader = new SimpleImageLoader();
    }

    /**
     * the caller must be UI thread
     */
    public void setData(TargetGroupListInfo.TargetGroupInfo[] categories) {
        // Null or empty input empties the current list; otherwise the list is replaced by a new
        // ArrayList built from the array rather than filled in place.
        if (ContainerUtil.isEmpty(categories)) {
            mCategories.clear();
        } else {
            mCategories = ContainerUtil.toArrayList(categories);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return mCategories.get(position);
    }

    @Override
    public int getCount() {
        return mCategories.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = createItemView(convertView, CategoryViewHolder.FACTORY, R.layout.category_list_item, parent);
        CategoryViewHolder holder = (CategoryViewHolder)convertView.getTag();
        // The holder is taken from the row's tag and re-reads its child views from the row on
        // every bind, before updateUI fills them.
        holder.initialize(convertView);

        holder.updateUI(mCategories.get(position), mImageLoader);
        return convertView;
    }
}
