/*
 * Feeds index-page messages into a SwipeListView and animates finished task rows away. Incoming
 * IndexPageMessageInfo lists pass through UpdateBlocker: while a block is held, the newest list is
 * parked, and unblocking replays it. The replay goes through setMessageItems, which rebuilds the
 * rows as TaskMessageInfo or DynamicMessageInfo. getView builds each row from the item's own
 * holder factory and layout, then gives the holder the activity, sender, image loader and current
 * TaskConstraint. Download progress and end animations find a row's holder by scanning the visible
 * child views for a tag whose task id matches.
 */
package com.xiaomi.vip.ui.indexpage;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.xiaomi.vip.R;
import com.xiaomi.vip.RequestSender;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.model.ApkDownloader;
import com.xiaomi.vip.model.TaskConstraint;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.IndexPageMessageInfo;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.ui.widget.SwipeListView;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageListAdapter extends BaseListAdapter {
    /**
     * Holder type ids returned by getRelatedHolderType; each must stay below
     * MESSAGE_HOLDER_TYPE_COUNT for the list's view recycling.
     */
    public static final int MESSAGE_HOLDER_TYPE_TASK = 0;
    public static final int MESSAGE_HOLDER_TYPE_DYNAMIC = 1;
    private static final int MESSAGE_HOLDER_TYPE_COUNT = 2;

    /**
     * Labels given to dynamic items only when the incoming list has exactly as many entries as
     * this array.
     */
    private static final String[] DRAG_HINTS = {"Hello", "mifans", "are", "you", "OK"};

    private final SwipeListView mListView;

    private final BaseActivity mBaseActivity;
    private final SimpleImageLoader mImageLoader;
    private RequestSender mRequestSender;
    private List<MessageBase> mMessageItems = new ArrayList<>();

    private UpdateBlocker mUpdateBlocker = new UpdateBlocker();
    /**
     * Placeholder returning zero for both values until updateMessageItems supplies a real
     * constraint.
     */
    private TaskConstraint mTaskConstraint = new TaskConstraint() {

        @Override
        public int getTodayTaskNum() {
            return 0;
        }

        @Override
        public int getDailyTaskLimit() {
            return 0;
        }
    };

    /**
     * getView calls setRequisites, initialize and updateUI in that order on every bind, recycled
     * views included.
     */
    public static abstract class ViewHolderBase {
        protected BaseActivity mAct;
        protected RequestSender mSender;

        public void setRequisites(BaseActivity activity, RequestSender sender) {
            mAct = activity;
            mSender = sender;
        }

        public abstract void initialize(View root);
        public abstract void updateUI(Context context, SimpleImageLoader imageLoader, MessageBase messageBase, TaskConstraint taskConstraint);
    }

    public MessageListAdapter(BaseActivity baseActivity, SwipeListView listView) {
        super(baseActivity);
        mBaseActivity = baseActivity;
        mListView = listView;
        mImageLoader = new SimpleImageLoader();
    }

    public void setRequestSender(RequestSender sender) {
        mRequestSender = sender;
    }

    public void updateMessageItems(List<IndexPageMessageInfo> messageInfos, TaskConstraint taskConstraint) {
        MvLog.debug(
                this, "update message items %d %d, messages count %s",
                taskConstraint.getTodayTaskNum(), taskConstraint.getDailyTaskLimit(), ContainerUtil.getSize(messageInfos)
        );

        // The list may be parked rather than applied, but the constraint below is replaced either
        // way, so rows drawn meanwhile use the new limits.
        mUpdateBlocker.tryUpdate(messageInfos);
        mTaskConstraint = taskConstraint;
    }

    public void setMessageItems(List<IndexPageMessageInfo> messageInfos) {
        MvLog.debug(this, "set message items %s", ContainerUtil.getSize(messageInfos));

        preprocessMessageList(messageInfos);
        notifyDataSetChanged();
    }

    private void preprocessMessageList(List<IndexPageMessageInfo> messageInfos) {
        // Cleared first, so null or empty input leaves the adapter with no rows.
        mMessageItems.clear();
        if (ContainerUtil.isEmpty(messageInfos)) {
            return;
        }
        int n = ContainerUtil.getSize(messageInfos);
        for (int i = 0; i < n; ++i) {
            IndexPageMessageInfo e = messageInfos.get(i);
            if (e == null) {
                MvLog.error(this, "empty IndexPageMessageInfo");
                continue;
            }
            TaskInfo task = e.flattenedTask;
            // Only two type strings become rows; other types, and client tasks without a flattened
            // task, are dropped.
            if (TextUtils.equals(e.type, "client-task")) {
                if (task != null) {
                    TaskMessageInfo taskMessageInfo = new TaskMessageInfo(e);
                    mMessageItems.add(taskMessageInfo);
                }
            } else if (TextUtils.equals(e.type, "dynamic-item")){
                // i counts null and dropped entries too, so with five incoming entries the item at
                // index 2 gets DRAG_HINTS[2] even if earlier entries were skipped.
                DynamicMessageInfo messageInfo = new DynamicMessageInfo(e, (n == DRAG_HINTS.length ? DRAG_HINTS[i] : null));
                mMessageItems.add(messageInfo);
            }
        }
    }

    public void onDownloadNotify(long taskId, int progress) {
        TaskMessageViewHolder holder = getViewHolderByTaskId(taskId);
        // Rows that are not on screen get no progress update.
        if (holder == null) {
            return;
        }
        // Progress from 0 to 99 shows a percentage, and 0 also starts monitoring once; 100 or a
        // negative value restores the normal button from the constraint.
        if (progress >= 0 && progress < 100) {
            TaskInfo task = VipModel.getTaskInfo(taskId);
            if (task != null && progress == 0) {
                if (!ApkDownloader.isMonitored(task)) {
                    ApkDownloader.monitorDownloadProgress(task);
                }
            }
            holder.setButtonText(getContext().getString(R.string.download_progress, progress));
        } else {
            holder.updateButtonUI(mTaskConstraint);
        }
    }

    /**
     * Only visible children are checked, so a scrolled-off row yields null.
     */
    private TaskMessageViewHolder getViewHolderByTaskId(long taskId) {
        int childCount = mListView.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = mListView.getChildAt(i);
            if (child != null) {
                Object tag = child.getTag();
                if (tag instanceof TaskMessageViewHolder) {
                    TaskMessageViewHolder holder = (TaskMessageViewHolder)tag;
                    if (taskId == holder.getRelatedTaskId()) {
                        return holder;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return mMessageItems.size();
    }

    @Override
    public Object getItem(int position) {
        return ContainerUtil.isOutOfBound(position, mMessageItems) ? null : mMessageItems.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return mMessageItems.get(position).getRelatedHolderType();
    }

    @Override
    public int getViewTypeCount() {
        return MESSAGE_HOLDER_TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageBase messageBase = mMessageItems.get(position);
        IHolderFactory factory = messageBase.getHolderFactory();
        View view = createItemView(convertView, factory, messageBase.getLayoutId(), parent);
        Object tag = view.getTag();
        if (tag instanceof ViewHolderBase) {
            ViewHolderBase viewHolder = (ViewHolderBase)tag;
            viewHolder.setRequisites(mBaseActivity, mRequestSender);
            viewHolder.initialize(view);
            viewHolder.updateUI(getContext(), mImageLoader, messageBase, mTaskConstraint);
        }
        return view;
    }

    /**
     * First stage of the end animation: after the shrink it hides the holder, then collapses the
     * row's height, and EndTaskAnimationListener finishes the sequence.
     */
    private class ShrinkAnimationListener implements Animation.AnimationListener {
        private TaskMessageViewHolder mHolder;
        private boolean mRemoveItem = true;
        private Runnable mOnEndTask;

        public ShrinkAnimationListener(TaskMessageViewHolder holder, boolean removeItem, Runnable task) {
            mHolder = holder;
            mRemoveItem = removeItem;
            mOnEndTask = task;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mHolder.hide();
            collapseItem(mHolder.getItemView(), new EndTaskAnimationListener(mHolder, mRemoveItem), mOnEndTask);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    private class EndTaskAnimationListener implements Animation.AnimationListener {
        private TaskMessageViewHolder mHolder;
        private boolean mRemoveItem = true;

        public EndTaskAnimationListener(TaskMessageViewHolder holder, boolean removeItem) {
            mHolder = holder;
            mRemoveItem = removeItem;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // unblock always runs first and replays any parked list; if that list replaced the
            // rows, the local removal is skipped because the new list is already current.
            if (!mUpdateBlocker.unblock() && mRemoveItem) {
                for (MessageBase item : mMessageItems) {
                    if (!(item instanceof TaskMessageInfo)) {
                        continue;
                    }
                    TaskMessageInfo messageInfo = (TaskMessageInfo) item;
                    TaskMessageInfo thisTask = mHolder.getTaskMessageInfo();
                    if (thisTask != null && messageInfo.getTask() != null && thisTask.getTask() != null) {
                        if (messageInfo.getTask().id == thisTask.getTask().id) {
                            // The loop breaks right after removal because the for-each iterator
                            // cannot continue over a changed list.
                            mMessageItems.remove(item);
                            break;
                        }
                    }
                }
                // Notifies even when no matching task was found, so the collapsed view is rebound.
                notifyDataSetChanged();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    private Runnable getEndTaskAnimation(final TaskMessageViewHolder holder, boolean removeItem, Runnable onEndTask) {
        final Animation shrink = AnimationUtils.loadAnimation(getContext(), R.anim.task_item_shrink);
        shrink.setAnimationListener(new ShrinkAnimationListener(holder, removeItem, onEndTask));
        return new Runnable() {
            @Override
            public void run() {
                // Blocking when the animation starts means lists arriving mid-animation are parked
                // until EndTaskAnimationListener unblocks.
                mUpdateBlocker.block();
                if (holder.getItemView() != null) {
                    holder.getItemView().startAnimation(shrink);
                } else {
                    MvLog.error(this, "Holder.mItemView not set.");
                }
            }
        };
    }

    private void collapseItem(final View itemView, Animation.AnimationListener al, final Runnable task) {
        // Height is read once, and each frame shrinks it linearly: for 200 px at time 0.25 the row
        // is 200 - 50 = 150 px high.
        final int initialHeight = itemView.getMeasuredHeight();

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Near the end the row is set to GONE instead of height zero, and the end task is
                // posted to the UI thread instead of running inside the transformation.
                if (UiUtils.isNear(interpolatedTime, 1)) {
                    itemView.setVisibility(View.GONE);
                    if (task != null) {
                        RunnableHelper.runInUIThread(new Runnable() {
                            @Override
                            public void run() {
                                task.run();
                            }
                        });
                    }
                } else {
                    itemView.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    itemView.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        if (al != null) {
            anim.setAnimationListener(al);
        }
        // Collapse takes 250 ms after the shrink animation.
        anim.setDuration(250);
        itemView.startAnimation(anim);
    }

    public void startEndAnimation(long taskId) {
        startEndAnimation(taskId, true, null);
    }

    public void startEndAnimation(long taskId, boolean removeItem, Runnable onEndTask) {
        TaskMessageViewHolder holder = getViewHolderByTaskId(taskId);
        if (holder != null) {
            Runnable animationTask = getEndTaskAnimation(holder, removeItem, onEndTask);
            animationTask.run();
        } else {
            if (onEndTask != null) {
                onEndTask.run();
            }
        }
    }

    public void blockUpdate() {
        mUpdateBlocker.block();
    }

    public void unblockUpdate() {
        // The replay result is discarded here; any parked list is still applied.
        mUpdateBlocker.unblock();
    }

    /**
     * Holds back list updates while a block is held, keeping only the newest list that arrives in
     * the meantime.
     */
    private class UpdateBlocker {
        private boolean mIsBlock = false;
        private List<IndexPageMessageInfo> mMessageList = null;

        public void block() {
            mIsBlock = true;
        }

        public boolean tryUpdate(List<IndexPageMessageInfo> messageInfos) {
            // While blocked, each new list overwrites the parked one and false is returned; when
            // not blocked, a null list is ignored.
            if (mIsBlock) {
                mMessageList = messageInfos;
            } else {
                if (messageInfos != null) {
                    setMessageItems(messageInfos);
                    return true;
                }
            }
            return false;
        }

        public boolean unblock() {
            mIsBlock = false;
            // Replays the parked list; it is cleared once taken, so a later unblock does not
            // apply the same list again.
            List<IndexPageMessageInfo> parked = mMessageList;
            mMessageList = null;
            return tryUpdate(parked);
        }
    }
}
