/*
 * Holds the icon, name and task-count views of one category row. The adapter creates it through
 * FACTORY, calls initialize with the row, and then calls updateUI with a category and the shared
 * image loader.
 */
package com.xiaomi.vip.ui.targetlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.protocol.TargetGroupListInfo;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.ViewHolderCreator;

public class CategoryViewHolder {

    /**
     * ViewHolderCreator builds a factory for this static class, which the adapter passes to
     * createItemView.
     */
    public static final BaseListAdapter.IHolderFactory FACTORY =
        ViewHolderCreator.createForStaticClass(CategoryViewHolder.class);

    private ImageView mGroupIcon;
    private TextView mGroupName;
    private TextView mTaskCount;

    public void initialize(View root) {
        mGroupIcon = (ImageView)root.findViewById(R.id.icon);
        mGroupName = (TextView)root.findViewById(R.id.name);
        mTaskCount = (TextView)root.findViewById(R.id.task_count);
    }

    public void updateUI(TargetGroupListInfo.TargetGroupInfo data, SimpleImageLoader imageLoader) {
        // Null data leaves the row's views unchanged. The icon is loaded only for a non-empty URL,
        // and the task count is shown as decimal text.
        if (data != null) {
            if (ContainerUtil.hasData(data.iconUrl)){
                imageLoader.load(data.iconUrl, mGroupIcon);
            }
            mGroupName.setText(data.groupName);
            mTaskCount.setText(String.valueOf(data.taskCount));
        }
    }
}
