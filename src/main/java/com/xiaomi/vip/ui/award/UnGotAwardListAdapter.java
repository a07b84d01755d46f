/*
 * Renders a list of awards as rows, each with an icon, the award name, an optional description and
 * a button that opens the detail screen for the award's task. getView gets a row from
 * createItemView, which is given a holder factory. It then passes the award, the optional
 * description getter and the shared image loader to that row's ViewHolder. The description getter
 * picks the row layout: a title-plus-description block when it returns text, otherwise a lone
 * title view.
 */
package com.xiaomi.vip.ui.award;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.protocol.AwardInfo;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.AwardUtils;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.ViewHolderCreator;

import java.util.List;

public class UnGotAwardListAdapter extends BaseListAdapter {
    /**
     * Static factory handed to createItemView for every row. getView relies on the resulting row
     * carrying a ViewHolder as its tag.
     */
    private static final BaseListAdapter.IHolderFactory FACTORY = ViewHolderCreator.createForStaticClass(ViewHolder.class);
    /**
     * One loader per adapter, passed into each row's updateUI so that all rows load icons through
     * the same instance.
     */
    private final SimpleImageLoader mImageLoader = new SimpleImageLoader();
    /**
     * Optional. While it is null, every row uses the lone-title layout.
     */
    private AwardItemDescriptionGetter mAwardItemDescriptionGetter;
    private List<AwardInfo> mAwardsList;

    public interface AwardItemDescriptionGetter {
        String getDescription(AwardInfo awardInfo);
    }

    public void setAwardItemDescriptionGetter(AwardItemDescriptionGetter getter) {
        mAwardItemDescriptionGetter = getter;
    }

    public UnGotAwardListAdapter(Context context) {
        super(context);
    }

    /**
     * The list is kept by reference, not copied. getCount and getView read it directly, by size
     * and by position.
     */
    public void setAwardsList(List<AwardInfo> awardsList) {
        mAwardsList = awardsList;
    }

    @Override
    public int getCount() {
        return ContainerUtil.getSize(mAwardsList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View root = createItemView(convertView, FACTORY, R.layout.ungot_award_list_item, parent);
        Object holder = root.getTag();
        // A row whose tag is not a ViewHolder is returned without binding any award to it.
        if (holder instanceof ViewHolder) {
            AwardInfo award = mAwardsList.get(position);
            ((ViewHolder) holder).updateUI(getContext(), award, mAwardItemDescriptionGetter, mImageLoader);
        }
        return root;
    }

    /**
     * Caches the row's child views plus the context and award from the last updateUI. The click
     * listener, created once in the constructor, reads these fields at click time.
     */
    private static class ViewHolder {
        private ImageView mIconView;
        private TextView mTitle;
        private TextView mDescription;
        private Button mButton;
        private View mTexts;
        private TextView mSoleTitle;
        /**
         * mContext and mAwardInfo are overwritten on every bind, so a recycled row's button always
         * acts on the award it currently shows.
         */
        private Context mContext;
        private AwardInfo mAwardInfo;

        ViewHolder(View root) {
            mIconView = (ImageView) root.findViewById(R.id.icon);
            mTitle = (TextView) root.findViewById(R.id.title);
            mDescription = (TextView) root.findViewById(R.id.description);
            mButton = (Button) root.findViewById(R.id.btn);
            mTexts = root.findViewById(R.id.texts);
            mSoleTitle = (TextView) root.findViewById(R.id.sole_title);

            // Grow the button's touch area to fill the row's height
            UiUtils.enlargeHitRect(mButton, root, new UiUtils.EnlargeHitRectListener() {
                @Override
                public Rect getExpandedHitRect(View child, View parent, Rect oldHitRect) {
                    // Half the height difference between row and button. For a 120px row and a
                    // 48px button, extraSpace is 36, so the rect grows 36px on every side and
                    // reaches the row's top and bottom edges.
                    int extraSpace = (parent.getHeight() - child.getHeight()) / 2;
                    oldHitRect.inset(-extraSpace, -extraSpace);
                    return oldHitRect;
                }
            });

            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The comparison with Integer.MAX_VALUE only logs an error. The activity is
                    // still started with the full id.
                    if (mAwardInfo.awardTaskId > Integer.MAX_VALUE) {
                        MvLog.error(this, "fatal, task id is out of int bound %s", mAwardInfo.awardTaskId);
                    }
                    TaskUtils.startTaskDetailActivity(mContext, mAwardInfo.awardTaskId, 0L, null, null, 3);
                }
            });
        }

        void updateUI(Context context, AwardInfo award, AwardItemDescriptionGetter descriptionGetter, SimpleImageLoader imageLoader) {
            mContext = context;
            mAwardInfo = award;
            // A null getter gives a null description, which makes hasDescription false.
            final String description = (descriptionGetter == null) ? null : descriptionGetter.getDescription(award);
            final boolean hasDescription = ContainerUtil.hasData(description);
            // The two visibilities are set as opposites, so exactly one of the lone title and the
            // title-plus-description block is shown.
            mSoleTitle.setVisibility(hasDescription ? View.GONE : View.VISIBLE);
            mTexts.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

            // The award name goes into whichever title view is visible for this row.
            final TextView currentTitle = hasDescription ? mTitle : mSoleTitle;
            currentTitle.setText(award.name);
            if (hasDescription) {
                mDescription.setText(description);
            }

            // The icon comes from the award's cImg field.
            AwardUtils.setIcon(imageLoader, award, false, award.cImg, mIconView);
        }
    }
}
