/*
 * Binds a DynamicMessageInfo to a list row: a title, description lines each with an optional icon,
 * and a colored action button. initialize runs once per row view: it finds the child views, builds
 * one click listener that every later binding reuses, and enlarges the button's touch area.
 * updateUI then runs each time the row shows a message, storing the context and message that the
 * listener reads at click time. FACTORY lets the list adapter create holders of this class.
 */
package com.xiaomi.vip.ui.indexpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.model.TaskConstraint;
import com.xiaomi.vip.protocol.DescriptionInfo;
import com.xiaomi.vip.protocol.ExtInfo;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.ImageUtils;
import com.xiaomi.vip.utils.IndexPageUtils;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.ViewHolderCreator;

/**
 * Creates the View representing the DynamicMessageInfo.
 */
public class DynamicMessageViewHolder extends MessageListAdapter.ViewHolderBase {
    /**
     * The factory through which the list adapter creates instances of this holder class.
     */
    public static final BaseListAdapter.IHolderFactory FACTORY = ViewHolderCreator
            .createForStaticClass(DynamicMessageViewHolder.class);

    private Context mContext;
    private DynamicMessageInfo mMessageInfo;

    private View mItemView;
    private TextView mTitle;
    private LinearLayout mDescriptions;
    private TextView mButton;
    private View.OnClickListener mBtnListener;

    @Override
    public void initialize(final View root) {
        mItemView = root;
        mTitle = (TextView) root.findViewById(R.id.task_name);
        mDescriptions = (LinearLayout) root.findViewById(R.id.descriptions);
        mButton = (TextView) root.findViewById(R.id.btn_caption);
        // The listener reads mMessageInfo when the click happens, so it always acts on the message
        // bound most recently. A missing extension is only logged; the click is still handed to
        // processMessageButtonClick together with the inherited mSender.
        mBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMessageInfo == null) {
                    MvLog.error(this, "Unexpected occasion, mMessageInfo not set.");
                } else {
                    MvLog.debug(this, "dynamic item clicked %s, sender %s", mMessageInfo, mSender);

                    ExtInfo ext = mMessageInfo.getExtension();
                    if (ext == null) {
                        MvLog.warn(this, "No extension info configured : %s.", mMessageInfo);
                    }
                    IndexPageUtils.processMessageButtonClick(mContext, mMessageInfo, mSender);
                }
            }
        };
        // Negative insets grow the button's hit rect: horizontally by large_margin_10, vertically
        // by half the height gap. For a 120px row with a 40px button, that is (120-40)/2 = 40px
        // above and below, so the touch area spans the whole row height.
        UiUtils.enlargeHitRect(mButton, root, new UiUtils.EnlargeHitRectListener() {
            @Override
            public Rect getExpandedHitRect(View smallButton, View parent, Rect originalHitRect) {
                int expandX = MiVipAppDelegate.getApp().getResources().getDimensionPixelSize(R.dimen.large_margin_10);
                originalHitRect.inset(-expandX, -calExpand());
                return originalHitRect;
            }

            private int calExpand() {
                // The heights are read on every call rather than stored, so a change in row or
                // button size is picked up.
                int itemHeight = root.getHeight();
                int btnHeight = mButton.getHeight();
                return (itemHeight - btnHeight) / 2;
            }
        });
    }

    @Override
    public void updateUI(final Context context, final SimpleImageLoader fileServerImageLoader, MessageBase messageBase, TaskConstraint taskConstraint) {
        mContext = context;
        DynamicMessageInfo messageInfo = (DynamicMessageInfo) messageBase;
        mMessageInfo = messageInfo;

        // Visibility is reset here because hide may have left the title invisible.
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(messageInfo.getTitle());

        // Description views are rebuilt from scratch on each binding, so a recycled row keeps none
        // of the old lines.
        mDescriptions.removeAllViews();
        DescriptionInfo[] descriptions = messageInfo.getDescriptions();
        if (ContainerUtil.hasData(descriptions)) {
            mDescriptions.setVisibility(View.VISIBLE);
            for (final DescriptionInfo e : descriptions) {
                final TextView description = (TextView) LayoutInflater.from(context).
                        inflate(R.layout.index_page_list_item_text_description, mDescriptions, false);
                mDescriptions.addView(description);
                // Empty text leaves the inflated view's default text in place.
                if (ContainerUtil.hasData(e.text)) {
                    description.setText(e.text);
                }
                if (ContainerUtil.hasData(e.iconUrl)) {
                    // The load is tagged with this holder. On success the bitmap becomes a square
                    // left drawable of icon_size_2; on failure the drawables are cleared.
                    fileServerImageLoader.load(this, e.iconUrl, new SimpleImageLoader.OnImageLoadedHandler() {
                        @Override
                        public void onLoaded(Object tag, Bitmap bitmap) {
                            BitmapDrawable bitmapDrawable = ImageUtils.bitmapToDrawable(context, bitmap);
                            int iconSize = context.getResources().getDimensionPixelSize(R.dimen.icon_size_2);
                            bitmapDrawable.setBounds(0, 0, iconSize, iconSize);
                            description.setCompoundDrawables(bitmapDrawable, null, null, null);
                        }

                        @Override
                        public void onFailed(Object tag, int code) {
                            MvLog.warn(this, "failed to load %s", code);
                            UiUtils.clearDrawables(description);
                        }
                    });
                } else {
                    // With no icon URL, any compound drawables are cleared.
                    UiUtils.clearDrawables(description);
                }
            }
        } else {
            mDescriptions.setVisibility(View.GONE);
        }
        updateButtonUI(taskConstraint);
    }

    /**
     * Does nothing until a message has been bound. A null button info falls back to the plain
     * caption, leaving the text color unchanged.
     */
    public void updateButtonUI(TaskConstraint taskConstraint) {
        if (mMessageInfo != null) {
            mButton.setVisibility(View.VISIBLE);

            TaskUtils.TaskButtonInfo btnInfo = mMessageInfo.getButtonInfo(taskConstraint);
            if (btnInfo != null) {
                mButton.setTextColor(btnInfo.color);
                mButton.setText(btnInfo.caption);
            } else {
                mButton.setText(mMessageInfo.getButtonCaption());
            }
            // The same listener from initialize is attached on every binding.
            mButton.setOnClickListener(mBtnListener);
        }
    }

    /**
     * INVISIBLE keeps each view's space in the layout; updateUI and updateButtonUI make the views
     * visible again.
     */
    public void hide() {
        mButton.setVisibility(View.INVISIBLE);
        mTitle.setVisibility(View.INVISIBLE);
        mDescriptions.setVisibility(View.INVISIBLE);
    }

}
