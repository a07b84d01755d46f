/*
 * Binds one finish rule to a list row. initialize looks up the row's four child views and has to
 * run before updateUI. updateUI then keeps the rule and target id for click handling and fills in
 * the icon, description and status. Unfinished rows get the caller's foreground color and a
 * visible status icon.
 */
package com.xiaomi.vip.ui.targetlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.protocol.TargetInfo;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.TargetUtils;
import com.xiaomi.vip.utils.ViewHolderCreator;

public class TargetDetailHolder {

    /**
     * Factory passed to the adapter's createItemView so rows get a holder of this class.
     */
    public static final BaseListAdapter.IHolderFactory FACTORY = ViewHolderCreator.createForStaticClass(TargetDetailHolder.class);
    private ImageView mIcon;
    private TextView mDesc;
    private TextView mStatusText;
    private ImageView mStatusIcon;

    /**
     * Public so click handling can read what the row currently shows.
     */
    public long targetId;
    public TargetInfo.TargetFinishRule data;


    public void initialize(View convertView) {

        mIcon = (ImageView) convertView.findViewById(R.id.icon);
        mDesc = (TextView) convertView.findViewById(R.id.desc);
        mStatusText = (TextView) convertView.findViewById(R.id.status_text);
        mStatusIcon = (ImageView) convertView.findViewById(R.id.status_icon);
    }

    public void updateUI(TargetInfo.TargetFinishRule finishRule, long targetId, int foregroundColor, SimpleImageLoader imageLoader) {
        // A null rule leaves the row and the stored data exactly as they were.
        if (finishRule != null) {
            data = finishRule;
            this.targetId = targetId;
            // Without an icon URL the image view is left untouched, so a recycled row keeps its
            // earlier image.
            if (ContainerUtil.hasData(finishRule.iconUrl)) {
                imageLoader.load(finishRule.iconUrl, mIcon);
            }
            mDesc.setText(finishRule.description);
            mStatusText.setText(getStatus(finishRule));
            if (!TargetUtils.isFinished(finishRule)) {
                mStatusIcon.setVisibility(View.VISIBLE);
                mDesc.setTextColor(foregroundColor);
                mStatusText.setTextColor(foregroundColor);
            } else {
                mStatusIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    private String getStatus(TargetInfo.TargetFinishRule finishRule) {
        // For finishCount 2 and targetCount 5 this gives "2/5"; for 5 and 5 it gives the localized
        // completed string.
        return isCompleted(finishRule) ? MiVipAppDelegate.getApp().getString(R.string.task_completed) :
                finishRule.finishCount + "/" + finishRule.targetCount;
    }

    private boolean isCompleted(TargetInfo.TargetFinishRule finishRule) {
        // The check uses >=, so counts above the target also count as completed, as does 0 of 0.
        return finishRule.finishCount >= finishRule.targetCount;
    }
}
