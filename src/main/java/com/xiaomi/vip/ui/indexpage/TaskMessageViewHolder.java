/*
 * Binds a TaskMessageInfo to one list row. initialize runs once per holder: it caches the row's
 * views, builds the button's click listener and enlarges the button's hit area. updateUI runs on
 * each bind: it fills in the title, inflates one TextView per description with optional async
 * icons, and then calls updateButtonUI. updateButtonUI sets the caption and colour and decides
 * whether the button accepts clicks. The click action depends on the entity type: "dynamic-item"
 * opens the task's extension, and "client-task" with a sender processes the task click.
 */
package com.xiaomi.vip.ui.indexpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.model.TaskConstraint;
import com.xiaomi.vip.protocol.DescriptionInfo;
import com.xiaomi.vip.protocol.ExtInfo;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.ImageUtils;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.ViewHolderCreator;

/**
 * View holder of task type messages
 */
public class TaskMessageViewHolder extends MessageListAdapter.ViewHolderBase {
    /**
     * A single factory shared by all instances, built from the class object;
     * TaskMessageInfo.getHolderFactory returns it.
     */
    public static final BaseListAdapter.IHolderFactory FACTORY = ViewHolderCreator.createForStaticClass(TaskMessageViewHolder.class);

    private View mItemView;
    private TaskMessageInfo mTaskMessageInfo;
    private TextView mTitle;
    private LinearLayout mDescriptions;
    private TextView mButton;
    private Context mContext;

    @Override
    public void initialize(final View item) {
        mItemView = item;
        mTitle = (TextView)item.findViewById(R.id.task_name);
        mDescriptions = (LinearLayout)item.findViewById(R.id.descriptions);
        mButton = (TextView)item.findViewById(R.id.btn_caption);

        // Built once per holder, but it reads mTaskMessageInfo and mSender at click time, so it
        // always acts on whatever was bound last.
        mBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTaskMessageInfo == null) {
                    MvLog.error(this, "Unexpected occasion, mTaskMessageInfo not set.");
                } else {
                    MvLog.debug(this, "task item clicked %s, sender %s", mTaskMessageInfo, mSender);
                    // "dynamic-item" needs no sender, "client-task" needs a non-null mSender, and
                    // any other type does nothing.
                    if ("dynamic-item".equalsIgnoreCase(mTaskMessageInfo.getEntityType())) {
                        final ExtInfo extInfo = mTaskMessageInfo.getExtension();
                        TaskUtils.startAppOrWeb(mContext, extInfo);
                    } else if (mSender != null && "client-task".equalsIgnoreCase(mTaskMessageInfo.getEntityType())) {
                        MvLog.info(this, "process task %s", mTaskMessageInfo.getTask());
                        final TaskUtils.ClickProcessParams params = new TaskUtils.ClickProcessParams();
                        params.task = mTaskMessageInfo.getTask();
                        params.sender = mSender;
                        params.requestRef = MessageListAdapter.class;
                        TaskUtils.processTaskClick(mContext, params);
                    }
                }
            }
        };

        // Enlarge the button's hit area vertically to the height of the item.
        UiUtils.enlargeHitRect(mButton, item, new UiUtils.EnlargeHitRectListener() {
            @Override
            public Rect getExpandedHitRect(View viewToEnlarge, View mainView, Rect oldHitRect) {
                int expandDistance = calExpand();
                // A negative inset grows the rect by half the height difference on every side. For
                // example, an item 120 px tall with a 40 px button gives 40 px more each way, so
                // the rect's height matches the item; its width grows by the same amount.
                oldHitRect.inset(-expandDistance, -expandDistance);

                return oldHitRect;
            }

            private int calExpand() {
                // Heights are read each time the rect is computed; before layout both are 0, so
                // nothing is enlarged.
                int itemHeight = item.getHeight();
                int btnHeight = mButton.getHeight();
                return (itemHeight - btnHeight) / 2;
            }
        });
    }

    @Override
    public void updateUI(final Context context, final SimpleImageLoader simpleImageLoader,
                         final MessageBase messageBase, final TaskConstraint taskConstraint) {
        mContext = context;
        // messageBase must be a TaskMessageInfo, or the cast throws ClassCastException.
        final TaskMessageInfo task = (TaskMessageInfo)messageBase;
        mTaskMessageInfo = task;

        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(task.getTitle());

        mDescriptions.setVisibility(View.VISIBLE);
        // The holder is reused across rows, so old description views are removed first; without
        // this they would pile up.
        mDescriptions.removeAllViews();
        final DescriptionInfo[] descriptionInfos = task.getDescriptions();
        if (ContainerUtil.hasData(descriptionInfos)) {
            String descriptionText;
            for (final DescriptionInfo descriptionInfo : descriptionInfos) {
                final TextView textView = (TextView)LayoutInflater.from(mContext)
                        .inflate(R.layout.index_page_list_item_text_description, mDescriptions, false);
                // Final copies for the image callback below, which captures them.
                final TextView textViewRef = textView;
                final Context contextRef = context;
                mDescriptions.addView(textView);
                // When the text is empty, the inflated view keeps its layout's default text.
                if (ContainerUtil.hasData(descriptionInfo.text)) {
                    descriptionText = descriptionInfo.text;
                    textView.setText(descriptionText);
                }
                if (ContainerUtil.hasData(descriptionInfo.iconUrl)) {
                    // Sets the loaded bitmap as the left drawable when loading succeeds, and
                    // clears the drawables when it fails.
                    simpleImageLoader.load(this, descriptionInfo.iconUrl, new SimpleImageLoader.OnImageLoadedHandler() {
                        @Override
                        public void onLoaded(final Object tag, final Bitmap bitmap) {
                            textViewRef.setCompoundDrawables(
                                    ImageUtils.bitmapToDrawable(contextRef, bitmap), null, null, null);
                        }

                        @Override
                        public void onFailed(final Object tag, final int errorCode) {
                            UiUtils.clearDrawables(textViewRef);
                        }
                    });
                } else {
                    UiUtils.clearDrawables(textViewRef);
                }
            }
        }

        updateButtonUI(taskConstraint);
    }

    public void updateButtonUI(final TaskConstraint taskConstraint) {
        // Does nothing until updateUI has bound a message.
        if (mTaskMessageInfo != null) {
            mButton.setVisibility(View.VISIBLE);
            final TaskUtils.TaskButtonInfo buttonInfo = mTaskMessageInfo.getButtonInfo(taskConstraint);
            if (buttonInfo != null) {
                mButton.setTextColor(buttonInfo.color);
                mButton.setText(buttonInfo.caption);
            } else {
                // With no button info, only the caption is set and the text colour stays as it was
                // before.
                mButton.setText(mTaskMessageInfo.getButtonCaption());
            }
            final boolean buttonEnabled = TaskUtils.isButtonEnabled(mTaskMessageInfo.getTask(), taskConstraint);
            if (buttonEnabled) {
                mButton.setOnClickListener(mBtnListener);
            } else {
                // A disabled button is greyed out and loses its listener, so taps do nothing, even
                // on a rebound row.
                mButton.setTextColor(TaskUtils.getTaskButtonColor().grayColor);
                mButton.setOnClickListener(null);
            }
        }
    }

    public void setButtonText(final String text) {
        if (mButton != null) {
            mButton.setText(text);
        }
    }

    public long getRelatedTaskId() {
        // Returns 0 when no message or task is bound.
        final long taskId = (mTaskMessageInfo == null || mTaskMessageInfo.getTask() == null? 0L: mTaskMessageInfo.getTask().id);
        return taskId;
    }

    public void hide() {
        // INVISIBLE rather than GONE keeps the row's size while its contents are hidden.
        mButton.setVisibility(View.INVISIBLE);
        mTitle.setVisibility(View.INVISIBLE);
        mDescriptions.setVisibility(View.INVISIBLE);
    }

    public View getItemView() {
        return mItemView;
    }

    public TaskMessageInfo getTaskMessageInfo() {
        return mTaskMessageInfo;
    }

    /**
     * Assigned in initialize and attached to the button only while the task's button is enabled.
     */
    private View.OnClickListener mBtnListener;
}
