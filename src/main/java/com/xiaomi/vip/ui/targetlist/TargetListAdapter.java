/*
 * Turns an array of TargetInfo into a flat list of typed rows for a ListView. For each target it
 * adds a blank spacer and a head row, task rows framed by spacers when the target is unfinished,
 * and a foot row when it has awards; one more spacer follows the last target. getView finds each
 * row's holder class, gets a cached factory for it, and lets the holder bind the row; the five row
 * types map to five view types. While refresh runs, a one-second CountDownTimer rewrites the time
 * text of visible head rows, and a delayed RefreshTask sends a TARGET_LIST request when the
 * soonest-expiring target runs out. Stamp images for finished targets are shared per foreground
 * color through observable creators held by the adapter, and the foot row's button sends award
 * requests through the same RequestSender.
 */
package com.xiaomi.vip.ui.targetlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.RequestSender;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TargetInfo;
import com.xiaomi.vip.protocol.TargetInfo.TargetFinishRule;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.ui.tabs.BaseTabActivity;
import com.xiaomi.vip.utils.ClickFrequencyChecker;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.TargetUtils;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.UIConstants;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.ViewHolderCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * The timer ticks until stopRefresh cancels it, and a scheduled RefreshTask stays queued until it
 * runs or stopScheduleRefresh removes it, so starting and stopping must follow the host's visible
 * lifetime.
 */
public class TargetListAdapter extends BaseListAdapter {
    /**
     * Row view types returned by getItemViewType; ListView uses them as indices into its recycler,
     * so each must stay below TARGET_ITEM_TYPE_COUNT.
     */
    public static final int TARGET_ITEM_TYPE_HEAD = 0;
    public static final int TARGET_ITEM_TYPE_MESSAGE = 1;
    public static final int TARGET_ITEM_TYPE_FOOT = 2;
    public static final int TARGET_ITEM_TYPE_TARGET_INTERVAL_BLANK = 3;
    public static final int TARGET_ITEM_TYPE_TASK_TOP_OR_BOTTOM_INTERVAL_BLANK = 4;

    /**
     * Must equal the number of distinct type constants above; adding a row type without raising it
     * breaks view recycling.
     */
    private static final int TARGET_ITEM_TYPE_COUNT = 5;
    /**
     * Tick period of the countdown timer, 1000 ms, so the remaining time shown in head rows
     * changes once a second.
     */
    public static final long COUNT_DOWN_INTERVAL = TimeUnit.SECONDS.toMillis(1);
    /**
     * Lower bound taken with Math.max against the chosen target's left millis when scheduleRefresh
     * computes its delay.
     */
    public static final long MIN_REFRESH_DELAY = TimeUnit.SECONDS.toSeconds(1);

    /**
     * Used both by RefreshTask for the target list request and by the foot rows' award button;
     * RefreshTask checks it for null and logs instead of sending.
     */
    private final RequestSender mRequestSender;
    private CountDownTimer mCountDownTimer;
    private RefreshTask mRefreshTask;
    /**
     * Rebuilt in place by setTargetInfo; it stays null until the first non-null array arrives.
     */
    private List<AbstractTargetItem> mItems;

    /**
     * Kept so scheduleRefresh can find the soonest expiry straight from the targets without
     * walking the rows.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private TargetInfo[] mSourceTargetInfoArray;

    public RequestSender getRequestSender() {
        return mRequestSender;
    }

    /**
     * One stamp creator per foreground color, keyed by the color int, so head rows of the same
     * color share one generated image across binds.
     */
    private SparseArray<AccomplishedStampImageCreator> mStampIconCreators = new SparseArray<AccomplishedStampImageCreator>();

    public TargetListAdapter(Context context, RequestSender sender) {
        super(context);
        mRequestSender = sender;
    }

    @Override
    public AbstractTargetItem getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Clears and rebuilds the rows, then notifies and reschedules. Example: two targets, the first
     * unfinished with two rules and awards, the second finished without awards, give blank, head,
     * top spacer, task 0, task 1, bottom spacer, foot, blank, head, blank, which is ten rows. A
     * null array leaves the old list cleared and does not create a new one.
     */
    public void setTargetInfo(TargetInfo[] targetInfoArray) {
        mSourceTargetInfoArray = targetInfoArray;
        if (mItems != null) {
            mItems.clear();
        }

        if (targetInfoArray != null) {
            if (mItems == null) {
                mItems = new ArrayList<AbstractTargetItem>();
            }

            final int tn = ContainerUtil.getSize(targetInfoArray);
            for (int ti = 0; ti < tn; ti++) {
                mItems.add(new TargetIntervalBlankItem());

                final TargetInfo info = targetInfoArray[ti];
                final HeadTargetItem head = new HeadTargetItem(info);
                mItems.add(head);

                // Finished targets get no task rows, only a head and possibly a foot.
                if (!TargetUtils.isFinished(info)) {
                    parseAndAddTargetItems(info, info.targetFinishRules);
                }

                if (TargetUtils.hasAwards(info)) {
                    final FootTargetItem foot = new FootTargetItem(info);
                    mItems.add(foot);
                } else {
                    MvLog.info(this, "No awards for %s", info);
                }

                if (ti == tn - 1) {
                    //last target is ended, so we need a blank space
                    mItems.add(new TargetIntervalBlankItem());
                }
            }
        }

        // Notify first so the ListView redraws; scheduleRefresh then reads the array just assigned
        // and replaces any refresh timed for the previous data.
        notifyDataSetChanged();
        scheduleRefresh();
    }

    /**
     * A second call keeps the first timer and the ListView it was given, because startCountDown
     * only creates a timer when none exists; scheduleRefresh still re-runs.
     */
    public void startRefresh(final ListView listView) {
        startCountDown(listView);
        scheduleRefresh();
    }

    private void startCountDown(final ListView listView) {
        if (mCountDownTimer == null) {
            // A total duration of Long.MAX_VALUE means the timer effectively never reaches
            // onFinish, so it acts as a repeating one-second tick until cancelled.
            mCountDownTimer = new CountDownTimer(Long.MAX_VALUE, COUNT_DOWN_INTERVAL) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Requires the adapter's context to be a BaseTabActivity, or the first tick
                    // throws ClassCastException; updates are skipped while the activity is
                    // destroyed, hidden or paging.
                    final BaseTabActivity activity = (BaseTabActivity) getContext();
                    if (!activity.isActivityDestroyed() && activity.isShown() && !activity.isPaging()) {
                        updateTimeStamps(listView);
                    }
                }

                @Override
                public void onFinish() {

                }
            }.start();
        }
    }

    /**
     * Cancels any pending refresh, then picks the target with the smallest expireTime among those
     * with positive left millis. Example: if A and B both have time left and B's expireTime is
     * earlier, B is chosen and the delay is max(B's left millis, MIN_REFRESH_DELAY). If no target
     * has time left, nothing is scheduled.
     */
    public void scheduleRefresh() {
        stopScheduleRefresh();
        long recentExpireTime = Long.MAX_VALUE;
        TargetInfo recentExpireTarget = null;

        final int n = ContainerUtil.getSize(mSourceTargetInfoArray);
        for (int i = 0; i < n; i++) {
            final TargetInfo target = mSourceTargetInfoArray[i];
            if (TargetUtils.getLeftMillis(target) > 0 && target.expireTime < recentExpireTime) {
                recentExpireTime = target.expireTime;
                recentExpireTarget = target;
            }
        }

        if (recentExpireTarget != null) {
            final long delay = Math.max(TargetUtils.getLeftMillis(recentExpireTarget), MIN_REFRESH_DELAY);
            mRefreshTask = new RefreshTask();
            mRefreshTask.start(delay);
        }
    }

    /**
     * Removes the queued runnable from the UI thread before dropping the reference, so a refresh
     * planned for old data does not fire later.
     */
    public void stopScheduleRefresh() {
        if (mRefreshTask != null) {
            mRefreshTask.stop();
            mRefreshTask = null;
        }
    }

    /**
     * Only the ListView's current children are touched, not every row. Each bound view's tag holds
     * its holder, and only holders that override updateTimeStamp (the head rows here) change
     * anything.
     */
    private void updateTimeStamps(final ListView listView) {
        for (int i = 0, n = listView.getChildCount(); i < n; i++) {
            final View itemView = listView.getChildAt(i);
            final Object tag = itemView.getTag();
            if (tag instanceof TargetItemViewHolder) {
                ((TargetItemViewHolder) tag).updateTimeStamp();
            }
        }
    }

    /**
     * Both references are nulled, so a later startRefresh creates a fresh timer bound to the
     * ListView it is given.
     */
    public void stopRefresh() {
        stopCountDown();
        stopScheduleRefresh();
    }

    private void stopCountDown() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    @Override
    public int getCount() {
        return ContainerUtil.getSize(mItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AbstractTargetItem item = mItems.get(position);
        // Relies on createItemView returning a view whose tag is a TargetItemViewHolder of the
        // row's holder class, or the cast below fails. The adapter is passed in so holders can
        // reach the context, the sender and the stamp cache.
        View itemView = createItemView(convertView, item.getHolderFactory(), item.getLayoutId(), parent);
        final TargetItemViewHolder holder = (TargetItemViewHolder) itemView.getTag();
        holder.updateUI(item, this);
        return itemView;
    }

    @Override
    public int getViewTypeCount() {
        return TARGET_ITEM_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Each row class returns one constant and uses one holder class, so a recycled convertView
        // of the same type carries a holder of the right class.
        return mItems.get(position).getType();
    }

    /**
     * For a non-empty rule array, adds a top spacer before rule 0, one TaskItem per rule and a
     * bottom spacer after the last rule; one rule gives top spacer, task 0, bottom spacer. A null
     * or empty array adds nothing.
     */
    private void parseAndAddTargetItems(TargetInfo targetInfo, TargetFinishRule[] tasks) {
        if (ContainerUtil.hasData(tasks)) {
            final int n = ContainerUtil.getSize(tasks);
            for (int i = 0; i < n; i++) {
                if (i == 0) {
                    //first task item, so we need a blank space
                    mItems.add(new TaskTopOrBottomIntervalBlankItem(targetInfo, i));
                }

                final TaskItem taskItem = new TaskItem(targetInfo, i);
                mItems.add(taskItem);

                if (i == n - 1) {
                    //last task item, so we need a blank space
                    mItems.add(new TaskTopOrBottomIntervalBlankItem(targetInfo, i));
                }
            }
        }
    }

    /**
     * An adapter item represent a visual item for a view in a ListView
     */
    public static abstract class AbstractTargetItem {
        /**
         * Static cache shared by every adapter instance: one factory per holder class, filled
         * lazily by getHolderFactory on the first use of that class.
         */
        static final Map<Class, IHolderFactory> FACTORIES = ContainerUtil.createMap(0);

        IHolderFactory getHolderFactory() {
            final Class<?> holderClass = getHolderClass();
            IHolderFactory factory = FACTORIES.get(holderClass);
            if (factory == null) {
                factory = ViewHolderCreator.createForStaticClass(holderClass);
                FACTORIES.put(holderClass, factory);
            }
            return factory;
        }

        abstract int getType();

        abstract int getLayoutId();

        abstract Class<?> getHolderClass();
    }

    /**
     * Base for rows tied to one target; mSequenceNo selects a rule from targetFinishRules.
     */
    public static abstract class TargetRelatedItem extends AbstractTargetItem {
        protected final TargetInfo mTargetInfo;
        protected final int mSequenceNo;
        protected final TargetFinishRule mTargetFinishRule;

        protected TargetRelatedItem(TargetInfo targetInfo, int sequenceNo) {
            mTargetInfo = targetInfo;
            mSequenceNo = sequenceNo;
            // When isOutOfBound reports the index outside targetFinishRules, the rule is null;
            // head and foot rows pass -1 for this. The field access means targetInfo must not be
            // null.
            mTargetFinishRule = ContainerUtil.isOutOfBound(sequenceNo, targetInfo.targetFinishRules) ?
                    null : targetInfo.targetFinishRules[sequenceNo];
        }

        /**
         * Sent as the parameter of the TASK_AWARD request from the foot row.
         */
        public long getAwardRequestId() {
            return mTargetInfo.awardTaskId;
        }

        public TargetInfo getTargetInfo() {
            return mTargetInfo;
        }

        public TargetFinishRule getTargetFinishRule() {
            return mTargetFinishRule;
        }

        /**
         * Target-level completion; TaskItem overrides it with rule-level completion.
         */
        boolean isCompleted() {
            return TargetUtils.isFinished(mTargetInfo);
        }

        public int getBackgroundColor() {
            return TargetUtils.getBackgroundColor(mTargetInfo);
        }

        public int getForegroundColor() {
            return TargetUtils.calcForegroundColor(mTargetInfo);
        }
    }

    /**
     * Created only by parseAndAddTargetItems with an index inside the rule array, so
     * mTargetFinishRule is non-null for every task row.
     */
    public static class TaskItem extends TargetRelatedItem {
        private TaskItem(TargetInfo targetInfo, int sequenceNo) {
            super(targetInfo, sequenceNo);
        }

        @Override
        int getType() {
            return TARGET_ITEM_TYPE_MESSAGE;
        }

        @Override
        int getLayoutId() {
            return R.layout.target_list_task_item;
        }

        @Override
        Class<?> getHolderClass() {
            return TaskItemViewHolder.class;
        }

        /**
         * The 1-based number shown in the oval: rule 0 displays "1".
         */
        int getReadableSequenceNo() {
            return mSequenceNo + 1;
        }

        String getTaskDescription() {
            return mTargetFinishRule.description;
        }

        String getStatus() {
            return TargetUtils.getButtonText(mTargetFinishRule);
        }

        /**
         * A single task can be finished while its target is not.
         */
        @Override
        boolean isCompleted() {
            return TargetUtils.isFinished(mTargetFinishRule);
        }

        @Override
        public int getBackgroundColor() {
            return TargetUtils.getBackgroundColor(mTargetInfo, mSequenceNo);
        }

        /**
         * Finished tasks use a fixed color from TargetUtils; others get a color computed from this
         * row's own background, which depends on the sequence number.
         */
        @Override
        public int getForegroundColor() {
            return isCompleted() ?
                    TargetUtils.getTaskFinishedFgColor() : TargetUtils.calcForegroundColor(getBackgroundColor());
        }

        public boolean isFirst() {
            return mSequenceNo == 0;
        }

        /**
         * True only for index size - 1; with three rules, only sequence 2.
         */
        public boolean isLast() {
            return getTargetInfo() != null && mSequenceNo == ContainerUtil.getSize(getTargetInfo().targetFinishRules) - 1;
        }

    }

    /**
     * Award row; its button is enabled only when the whole target is finished.
     */
    private static class FootTargetItem extends TargetRelatedItem {
        FootTargetItem(TargetInfo targetInfo) {
            super(targetInfo, -1);
        }

        @Override
        int getType() {
            return TARGET_ITEM_TYPE_FOOT;
        }

        @Override
        int getLayoutId() {
            return R.layout.target_list_foot_item;
        }

        @Override
        Class<?> getHolderClass() {
            return FootTargetItemViewHolder.class;
        }

        String getAwards() {
            return TargetUtils.getAwards(mTargetInfo);
        }

        boolean shouldEnableTakeAwardButton() {
            return isCompleted();
        }
    }
    /**
     * Title row; besides binds, the countdown timer refreshes its time text every tick.
     */
    private static class HeadTargetItem extends TargetRelatedItem {

        protected HeadTargetItem(TargetInfo targetInfo) {
            super(targetInfo, -1);
        }

        @Override
        int getType() {
            return TARGET_ITEM_TYPE_HEAD;
        }

        @Override
        int getLayoutId() {
            return R.layout.target_list_head_item;
        }

        @Override
        Class<?> getHolderClass() {
            return HeadTargetItemViewHolder.class;
        }

        String getTitle() {
            return mTargetInfo.targetName;
        }
    }

    /**
     * Spacer between targets; it is not tied to a target, so it extends AbstractTargetItem
     * directly.
     */
    private static class TargetIntervalBlankItem extends AbstractTargetItem {
        @Override
        int getType() {
            return TARGET_ITEM_TYPE_TARGET_INTERVAL_BLANK;
        }

        @Override
        int getLayoutId() {
            return R.layout.target_list_target_interval_item;
        }

        @Override
        Class<?> getHolderClass() {
            return TargetIntervalItemViewHolder.class;
        }
    }

    /**
     * Spacer above the first task and below the last; it carries the target and index, but its
     * holder draws nothing.
     */
    private static class TaskTopOrBottomIntervalBlankItem extends TargetRelatedItem {
        protected TaskTopOrBottomIntervalBlankItem(TargetInfo targetInfo, int sequenceNo) {
            super(targetInfo, sequenceNo);
        }

        @Override
        int getType() {
            return TARGET_ITEM_TYPE_TASK_TOP_OR_BOTTOM_INTERVAL_BLANK;
        }

        @Override
        int getLayoutId() {
            return R.layout.target_list_task_top_or_bottom_interval_item;
        }

        @Override
        Class<?> getHolderClass() {
            return TaskTopOrBottomIntervalItemViewHolder.class;
        }
    }

    /**
     * A holder lives in its row view's tag and is rebound through updateUI each time getView
     * reuses the view; updateTimeStamp does nothing unless overridden.
     */
    private abstract static class TargetItemViewHolder {
        abstract void updateUI(AbstractTargetItem targetItem, TargetListAdapter adapter);

        void updateTimeStamp() {
        }
    }

    private static class HeadTargetItemViewHolder extends TargetItemViewHolder {
        private TextView mTitle;
        private TextView mTime;
        private ImageView mStamp;
        /**
         * The colors and mHeadTargetItem hold the latest bind's state; the stamp observer and
         * updateTimeStamp read them after the view may have been rebound to another target.
         */
        private int mBackgroundColor;
        private int mForegroundColor;
        private HeadTargetItem mHeadTargetItem;
        private View mParent;

        HeadTargetItemViewHolder(View view) {
            mParent = view;
            mTitle = (TextView) view.findViewById(R.id.title);
            mTime = (TextView) view.findViewById(R.id.time);
            mStamp = (ImageView) view.findViewById(R.id.accomplished_icon);
        }

        @Override
        void updateUI(AbstractTargetItem targetItem, TargetListAdapter adapter) {
            // The stamp view is shown only for a finished target, so a recycled view does not keep
            // an earlier target's stamp visible.
            final HeadTargetItem item = (HeadTargetItem) targetItem;
            mHeadTargetItem = item;
            final boolean isFinished = item.isCompleted();
            UiUtils.showOrHide(mStamp, isFinished);
            //cache color values to accelerate
            mBackgroundColor = item.getBackgroundColor();
            mForegroundColor = item.getForegroundColor();

            mParent.setBackgroundColor(mBackgroundColor);
            mTime.setTextColor(mForegroundColor);
            mTitle.setTextColor(mForegroundColor);
            mTitle.setText(item.getTitle());

            if (isFinished) {
                drawAccomplishedIcon(adapter, item);
            }

            // Writes the time text right away instead of waiting up to one tick.
            updateTimeStamp();
        }

        @Override
        void updateTimeStamp() {
            // Empty text before any bind or when the item has no target.
            if (mHeadTargetItem != null && mHeadTargetItem.getTargetInfo() != null) {
                mTime.setText(TargetUtils.getReadableLeftTime(mHeadTargetItem.getTargetInfo()));
            } else {
                mTime.setText("");
            }
        }

        /**
         * Gets or makes the creator for this color, registers an observer, then calls create. The
         * observer sets the drawable and removes itself only if this holder's current color still
         * equals the item's; otherwise it stays registered. Each bind of a finished head adds
         * another observer and calls create again.
         */
        private void drawAccomplishedIcon(TargetListAdapter adapter, final HeadTargetItem item) {
            final int color = item.getForegroundColor();
            final SparseArray<AccomplishedStampImageCreator> creators =
                    adapter.getStampIconCreators();
            AccomplishedStampImageCreator imageCreator = creators.get(color);
            if (imageCreator == null) {
                imageCreator = new AccomplishedStampImageCreator();
                creators.put(color, imageCreator);
            }

            final AccomplishedStampImageCreator finalImageCreator = imageCreator;
            imageCreator.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    // only apply if this holder still shows a target with the same color
                    if (mForegroundColor == item.getForegroundColor()) {
                        final Drawable drawable = finalImageCreator.getDrawable();
                        mStamp.setImageDrawable(drawable);
                        finalImageCreator.deleteObserver(this);
                    }
                }
            });

            imageCreator.create(adapter.getContext(), color);
        }
    }

    private static class TaskItemViewHolder extends TargetItemViewHolder {

        private TextView mSequenceNo;
        private TextView mTaskName;
        private TextView mStatus;

        TaskItemViewHolder(View root) {
            mSequenceNo = (TextView) root.findViewById(R.id.sequence);
            mTaskName = (TextView) root.findViewById(R.id.task_name);
            mStatus = (TextView) root.findViewById(R.id.task_status);
        }

        @Override
        void updateUI(AbstractTargetItem targetItem, TargetListAdapter adapter) {
            final TaskItem item = (TaskItem) targetItem;

            // A drawable is fetched from resources on every bind and tinted with the row's
            // background color before it becomes the number's background.
            Drawable bg = adapter.getContext().getResources().getDrawable(R.drawable.oval);
            final int backgroundColor = item.getBackgroundColor();
            final int foregroundColor = item.getForegroundColor();
            UiUtils.setColor(bg, backgroundColor);
            mSequenceNo.setBackground(bg);
            mSequenceNo.setTextColor(foregroundColor);

            mTaskName.setTextColor(foregroundColor);
            mStatus.setTextColor(foregroundColor);

            mSequenceNo.setText(Integer.toString(item.getReadableSequenceNo()));
            mTaskName.setText(item.getTaskDescription());
            mStatus.setText(item.getStatus());
        }
    }


    private static class FootTargetItemViewHolder extends TargetItemViewHolder {
        private final ClickFrequencyChecker mClickChecker =
                new ClickFrequencyChecker(UIConstants.CLICK_MIN_INTERVAL);

        private TextView mAward;
        private TextView mTakeAwardButton;
        private ProgressBar mLoadingView;

        FootTargetItemViewHolder(View view) {
            mAward = (TextView) view.findViewById(R.id.awards);
            mTakeAwardButton = (TextView) view.findViewById(R.id.take_award);
            mLoadingView = (ProgressBar) view.findViewById(R.id.btn_loading);
        }

        /**
         * Every bind hides the spinner and shows the button again, since a recycled view may still
         * show the loading state from an earlier click.
         */
        @Override
        void updateUI(AbstractTargetItem targetItem, TargetListAdapter adapter) {
            final FootTargetItem item = (FootTargetItem) targetItem;

            mAward.setText(item.getAwards());

            final boolean enableTakeAwardButton = item.shouldEnableTakeAwardButton();
            UiUtils.showOrHide(mLoadingView, false);
            UiUtils.showOrHide(mTakeAwardButton, true);
            mTakeAwardButton.setText(R.string.task_take_award);
            // When the target is unfinished the button is made non-clickable and gray, and no
            // listener is attached in this bind.
            mTakeAwardButton.setClickable(enableTakeAwardButton);
            final int textColor = enableTakeAwardButton ?
                    TaskUtils.getTaskButtonColor().takeColor : TaskUtils.getTaskButtonColor().grayColor;
            mTakeAwardButton.setTextColor(textColor);
            if (enableTakeAwardButton) {
                mTakeAwardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicks closer together than UIConstants.CLICK_MIN_INTERVAL are ignored
                        // by this holder's checker. Otherwise the button is swapped for the
                        // spinner and a TASK_AWARD request for the target's awardTaskId is sent;
                        // the spinner stays until a later bind resets it.
                        if (!mClickChecker.isTooFrequent()) {
                            UiUtils.showOrHide(mLoadingView, true);
                            UiUtils.showOrHide(mTakeAwardButton, false);
                            VipRequest req = VipRequest.buildRequest(RequestType.TASK_AWARD)
                                    .setParams(item.getAwardRequestId());
                            adapter.getRequestSender().sendRequest(req);
                        }
                    }
                });
            }
        }
    }

    /**
     * Spacer holder binds nothing; the layout alone gives the gap.
     */
    private static class TargetIntervalItemViewHolder extends TargetItemViewHolder {
        @Override
        void updateUI(AbstractTargetItem targetItem, TargetListAdapter adapter) {
        }
    }

    /**
     * Same as the target spacer: binding draws nothing, the layout gives the gap.
     */
    private static class TaskTopOrBottomIntervalItemViewHolder extends TargetItemViewHolder {
        @Override
        void updateUI(AbstractTargetItem targetItem, TargetListAdapter adapter) {

        }
    }

    /**
     * Package-private so the static head holder can reach this adapter's per-color stamp cache.
     */
    SparseArray<AccomplishedStampImageCreator> getStampIconCreators() {
        return mStampIconCreators;
    }

    /**
     * Inner, not static, so run can read the adapter's mRequestSender; it runs once on the UI
     * thread after the delay given to start.
     */
    class RefreshTask implements Runnable {
        private boolean mIsCompleted;

        @Override
        public void run() {
            // Without a sender it logs and leaves mIsCompleted false.
            if (mRequestSender != null) {
                mRequestSender.sendRequest(VipRequest.buildRequest(RequestType.TARGET_LIST));
                mIsCompleted = true;
            } else {
                MvLog.error(this, "No request sender for request target list");
            }
        }

        /**
         * True only after a run that actually sent the request.
         */
        public boolean isCompleted() {
            return mIsCompleted;
        }

        /**
         * Removes this runnable if it is still queued; if it has already run, nothing changes.
         */
        public void stop() {
            RunnableHelper.removeFromUIThread(this);
        }

        /**
         * Posts this runnable to the UI thread after delay milliseconds; scheduleRefresh stops the
         * previous task first, so only one is queued at a time.
         */
        public void start(long delay) {
            RunnableHelper.runInUIThread(this, delay);
        }
    }
}
