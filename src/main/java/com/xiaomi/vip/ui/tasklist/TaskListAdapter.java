/*
 * Adapter that feeds a swipe-enabled task list and handles taps, download progress, row-removal
 * animations and task icons. New data passes through updateUserTasks into UpdateBlocker, then
 * setUserTasks, TaskItemsDataPreprocessor and mItems, and finally notifyDataSetChanged; each
 * ItemInfo builds its own row view. While an end-of-task animation runs, the blocker holds back
 * incoming data and applies the latest payload once the collapse ends, so the animated row is not
 * rebound mid-animation. Taps are ignored until active(true) is called. Task icons load
 * asynchronously, show a default icon until the remote image arrives, and use view tags plus
 * checkers so that a late result cannot overwrite a newer one on a recycled view.
 */
package com.xiaomi.vip.ui.tasklist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.RequestSender;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.model.ApkDownloader;
import com.xiaomi.vip.model.QueryMonitor;
import com.xiaomi.vip.model.TaskConstraint;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.BannerLinker;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.TaskType;
import com.xiaomi.vip.protocol.UserTasks;
import com.xiaomi.vip.ui.widget.SwipeListAdapterImp;
import com.xiaomi.vip.ui.widget.SwipeListView;
import com.xiaomi.vip.ui.widget.SwipeMenuLayout;
import com.xiaomi.vip.utils.AnalyticUtils;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.DebugUtils;
import com.xiaomi.vip.utils.ImageUtils;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.StatisticsReporter;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.ViewAnimationHandler;
import com.xiaomi.vip.utils.VipUtils;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class TaskListAdapter extends SwipeListAdapterImp implements View.OnClickListener {
    /**
     * Tag put on an icon view when the task has no app package; isSetStringTag compares against it
     * so an already-shown default icon is not loaded again.
     */
    private static final String DEFAULT_ICON = "default_icon";

    public static final int VIEW_TYPE_HEADER = 0; // header type, on the top of list
    public static final int VIEW_TYPE_TASK = 1; // task view type
    public static final int VIEW_TYPE_CUSTOM = 2; // custom view type
    public static final int VIEW_TYPE_IMAGE_CUSTOM = 3;
    public static final int VIEW_TYPE_TRAFFIC_PISCES = 4; // traffic view type
    public static final int VIEW_TYPE_BANNER = 5; // banner view type
    public static final int VIEW_TYPE_BIG_BANNER = 6; // big banner view type
    public static final int VIEW_TYPE_BLANK = 7;
    /**
     * getItemViewType returns ItemInfo.getType() directly, so every item type must be below this
     * count (types 0 to 7 here).
     */
    private static final int TOTAL_VIEW_TYPE_COUNT = 8; //0-7

    /**
     * Rows currently shown; replaced by the preprocessor's list in setUserTasks and edited in
     * place when an end animation removes a row.
     */
    private List<ItemInfo> mItems = new ArrayList<ItemInfo>();

    /**
     * Lazily generated default icon, shared by all rows; compareAndSet keeps the first stored
     * copy.
     */
    private AtomicReference<Drawable> mDefaultIcon = new AtomicReference<Drawable>();
    private TaskConstraint mTaskConstraint;
    /**
     * Ids of task rows already passed to AnalyticUtils.reportView, so each task id is reported
     * once for the adapter's lifetime even when its view is rebuilt.
     */
    private LongSparseArray<Boolean> mShownAdTaskSet = new LongSparseArray<Boolean>();
    private UpdateBlocker mUpdateBlocker = new UpdateBlocker();
    /**
     * Ids from every reference-task list received; ids are only added here, so a task that once
     * appeared stays a reference task for isReferenceTask.
     */
    private HashSet<Long> mReferenceTask = new HashSet<Long>();
    /**
     * While false, onClick and onItemClicked log and drop input.
     */
    private boolean mActive = false;

    /**
     * Maps a loaded Bitmap to its generated drawable: the weak key lets the entry vanish with the
     * bitmap, and the soft value may be cleared under memory pressure, after which the icon is
     * generated again.
     */
    private WeakHashMap<Bitmap, Reference<Drawable>> mTaskIconMap = new WeakHashMap<Bitmap, Reference<Drawable>>();

    /**
     * Returns the same AdsInfo instance on every call, so all callers share and mutate one object.
     */
    private TaskUtils.AdsInfoHolder mAdsInfoHolder = new TaskUtils.AdsInfoHolder() {
        private TaskUtils.AdsInfo mAdsInfo = new TaskUtils.AdsInfo();

        @Override
        public TaskUtils.AdsInfo get() {
            return mAdsInfo;
        }
    };

    private final RequestSender mRequestSender;
    private final TaskItemsDataPreprocessor mPreprocessor;
    private final SimpleImageLoader mImageLoader;

    public TaskListAdapter(Activity activity, SwipeListView listView, RequestSender requestSender,
            boolean needGrouping) {
        super(activity);
        mRequestSender = requestSender;
        mImageLoader = new SimpleImageLoader();
        // needGrouping is handed only to the preprocessor, which decides how rows are built from
        // the task data.
        mPreprocessor = new TaskItemsDataPreprocessor(needGrouping);
    }

    @Override
    public Object getItem(int position) {
        // Returns null for an out-of-range position, unlike getView and getItemViewType, which
        // index mItems directly.
        return ContainerUtil.isOutOfBound(position, mItems) ? null : mItems.get(position);
    }

    /**
     * Goes through the blocker: while an end animation runs, the payload is held and applied when
     * unblockUpdate or the animation's end releases it.
     */
    public void updateUserTasks(UserTasks userTasks) {
        DebugUtils.printTaskStates(userTasks, "updateUserTasks");
        mUpdateBlocker.tryUpdate(userTasks);
    }

    public void active(boolean active) {
        mActive = active;
    }

    public void blockUpdate() {
        mUpdateBlocker.block();
    }

    /**
     * Releasing also applies any payload held while blocked.
     */
    public void unblockUpdate() {
        mUpdateBlocker.unblock();
    }

    public TaskConstraint getTaskConstraint() {
        // Created on demand so a caller asking before the first data arrives still gets a
        // constraint.
        createTaskConstraintIfNeed();
        return mTaskConstraint;
    }

    public TaskUtils.AdsInfoHolder getAdsHolder() {
        return mAdsInfoHolder;
    }

    private void setUserTasks(UserTasks userTasks) {
        // The preprocessor reports whether the rows changed; when they did not, mItems, the
        // reference set and the list are left untouched.
        boolean needNotify = mPreprocessor.updateTaskList(userTasks);

        if (!needNotify) {
            MvLog.debug(this, "TaskListAdapter.setUserTasks, data isn't changed, return");
            return;
        }
        MvLog.debug(this, "TaskListAdapter.setUserTasks");
        createTaskConstraintIfNeed();

        mItems = mPreprocessor.getItems();

        List<TaskInfo> refTaskList = userTasks.getReferenceTaskList();
        if (ContainerUtil.hasData(refTaskList)) {
            for (TaskInfo task : refTaskList) {
                mReferenceTask.add(task.id);
            }
        }
        notifyDataSetChanged();

    }

    private void createTaskConstraintIfNeed() {
        if (mTaskConstraint == null) {
            // Created once with today's count -1 and the limit from getTaskLimit, so an overriding
            // getTaskLimit only matters if it answers correctly at that first call.
            mTaskConstraint = new TaskConstraintImp(-1, getTaskLimit());
        }
    }

    public int getTaskLimit() {
        return Integer.MAX_VALUE;
    }

    public void sendRequest(VipRequest req) {
        // Every request sent through the adapter is marked with this class as its ref before being
        // passed to the shared sender.
        req.setRef(TaskListAdapter.class);
        mRequestSender.sendRequest(req);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemInfo item = mItems.get(position);
        // The first time a task row with a task is drawn, its task is reported; the sparse array
        // default of false covers ids never seen.
        if (item.getType() == VIEW_TYPE_TASK) { // for ad task log
            CommonTaskItemInfo task = (CommonTaskItemInfo) item;
            if (task.task != null) {
                if (mShownAdTaskSet.get(task.task.id, false) != true) {
                    mShownAdTaskSet.put(task.task.id, true);
                    AnalyticUtils.reportView(task.task);
                }
            }
        }
        // The item builds or reuses its own view; convertView matches it because the view type
        // comes from the same item.
        return item.getView(this, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {

        ItemInfo item = mItems.get(position);
        return item.getType();
    }

    @Override
    public int getViewTypeCount() {
        return TOTAL_VIEW_TYPE_COUNT;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (!mActive) {
            MvLog.warn(this, "Not active, click ignored");
        } else if (tag != null) {
            if (tag instanceof TaskViewHolder) {
                TaskViewHolder holder = (TaskViewHolder) tag;
                TaskInfo task = holder.task;
                // A visible progress bar means mMonitor marked a query for this task as started,
                // so a second tap is dropped instead of sending another request.
                if (holder.progress.getVisibility() == View.VISIBLE) {
                    MvLog.debug(this, "TaskListAdapter.onClick, do nothing for progress is visible");
                    return;
                }

                // Opens the detail page instead of acting when the task is a reference task, or is
                // of type shortcut with stat below 2 (stat 0 or 1).
                boolean startDetail = isReferenceTask(task)
                        || ((task.stat < 2) && TaskType.isTaskTypeMatch(task, "shortcut"));
                TaskUtils.ClickProcessParams param = new TaskUtils.ClickProcessParams();
                param.task = task;
                param.startDetail = startDetail;
                param.sender = mRequestSender;
                param.requestRef = TaskListAdapter.class;
                // The task id is the monitor key; mMonitor casts it back to Long to find the row
                // holder.
                param.monitorKey = task.id;
                param.monitor = mMonitor;

                MvLog.info(this, "process task item click (id %s, state %s, name %s)",
                        task.id, task.stat, task.name);

                TaskUtils.processTaskClick(getContext(), param);
            } else if (tag instanceof BannerLinker) {
                MvLog.info(this, "process banner click %s", tag);
                // Banner taps open the banner's extension, then send a report without waiting for
                // a reply.
                TaskUtils.startAppOrWeb(getContext(), ((BannerLinker) tag).extension);
                // do not need response callback
                StatisticsReporter.sendBannerLinkReport(getContext(), (BannerLinker) tag);
            }
        }
    }

    /**
     * The shrink animation is loaded now but started only when the returned runnable runs; running
     * it first blocks data updates, which EndTaskAnimationListener releases after the collapse.
     */
    private Runnable getEndTaskAnimation(final TaskViewHolder holder,
            final boolean needRemoveItem, final Runnable onEndTask) {
        final Animation shrinkAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.task_item_shrink);
        shrinkAnimation.setAnimationListener(new ShrinkAnimationListener(holder, needRemoveItem, onEndTask));

        return new Runnable() {
            @Override
            public void run() {
                mUpdateBlocker.block();
                holder.itemView.startAnimation(shrinkAnimation);
            }
        };
    }

    /**
     * First stage: once the shrink ends, hides the holder's content and starts the height
     * collapse, passing on the removal flag and the end callback.
     */
    private class ShrinkAnimationListener extends ViewAnimationHandler {
        private TaskViewHolder mHolder;
        private boolean mRemoveItem;
        private Runnable mOnEndTask;

        public ShrinkAnimationListener(TaskViewHolder holder, boolean needRemoveItem, Runnable onEndTask) {
            mHolder = holder;
            mRemoveItem = needRemoveItem;
            mOnEndTask = onEndTask;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mHolder.hide();
            collapseItem(mHolder.itemView, new EndTaskAnimationListener(mHolder, mRemoveItem), mOnEndTask);
        }
    }

    /**
     * Second stage: releases the blocker. If held data was applied, the new list is in place and
     * nothing is removed by hand; otherwise, when removal was asked for, the row bound to the
     * holder's task is taken out of mItems directly.
     */
    private class EndTaskAnimationListener extends ViewAnimationHandler {
        private TaskViewHolder mHolder;
        private boolean mRemoveItem;

        public EndTaskAnimationListener(TaskViewHolder holder, boolean needRemoveItem) {
            mHolder = holder;
            mRemoveItem = needRemoveItem;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (!mUpdateBlocker.unblock()) { // do not need update, remove item only
                if (mRemoveItem) { // remove item in animation
                    // for data isn't changed, so need manually remove
                    for (ItemInfo item : mItems) {
                        if (item instanceof CommonTaskItemInfo) {
                            CommonTaskItemInfo taskItem = (CommonTaskItemInfo) item;
                            // Identity comparison: only the exact TaskInfo object bound to the
                            // holder matches, not another object with the same id.
                            if (taskItem.task == mHolder.task) { // compare pointer
                                mItems.remove(item);
                                MvLog.debug(this, "remove item on animation end %s", item);
                                // for manually remove, make invisible explicitly
                                mHolder.itemView.setVisibility(View.GONE);
                                getItemView(mHolder.itemView).setVisibility(View.GONE);
                                // Stopping right after the removal keeps the for-each iterator
                                // from advancing over the modified list.
                                break;
                            }
                        }
                    }
                    // The list is notified even when no row matched.
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shrinks the row's height linearly to zero over 250 ms; e.g. an initial height of 120 becomes
     * 60 at time 0.5. Near the end both views are set GONE and task is posted to the UI thread.
     */
    private void collapseItem(final View viewInner, Animation.AnimationListener l, final Runnable task) {
        final View itemView = getItemView(viewInner);
        // Captured once so every frame scales from the original height rather than the
        // already-shrunk one.
        final int initialHeight = itemView.getMeasuredHeight();

        Animation anone = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (UiUtils.isNear(interpolatedTime, 1.0f)) {
                    itemView.setVisibility(View.GONE);
                    viewInner.setVisibility(View.GONE);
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
        if (l != null) {
            anone.setAnimationListener(l);
        }
        anone.setDuration(250);
        itemView.startAnimation(anone);

    }

    /**
     * When the row is wrapped in a SwipeMenuLayout, returns the wrapper so the whole swipe row is
     * collapsed and hidden; otherwise returns the view itself.
     */
    private View getItemView(View itemChildView) {
        View itemView = itemChildView;
        ViewParent parent = itemChildView.getParent();
        if (parent instanceof SwipeMenuLayout) {
            itemView = (View) parent;
        }
        return itemView;
    }

    @Override
    public boolean getSwipeEnableByPosition(int position) {
        ItemInfo item = mItems.get(position);
        return item instanceof CommonTaskItemInfo;
    }

    public void onItemClicked(int pos) {
        MvLog.debug(this, "pos %s clicked, active %B, context %s, grouping %s", pos, mActive, getContext(),
                mPreprocessor.isGrouping());

        // Dropped when inactive or when pos does not index mItems.
        if (!mActive || ContainerUtil.isOutOfBound(pos, mItems)) {
            MvLog.error(this, "%s is out of bound %s or not active : %s", pos, ContainerUtil.getSize(mItems),
                    mActive);
            return;
        }

        ItemInfo item = mItems.get(pos);
        if (!(item instanceof CommonTaskItemInfo)) {
            MvLog.info(this, "item %s is not task type %s", pos, item);
            return;
        }

        // now item is task type

        CommonTaskItemInfo taskItem = (CommonTaskItemInfo) item;
        // Rows not yet bound to a holder, or without a task, are skipped.
        if (taskItem.holder == null || taskItem.task == null) {
            MvLog.warn(this, "holder %s or task %s is null", taskItem.holder, taskItem.task);
            return;
        }

        handleItemClick(taskItem.holder);
    }

    private void handleItemClick(TaskViewHolder holder) {
        // Tasks whose action activity is a market or game center URL open that URL; all others
        // report a view and open the task detail page.
        if (holder.task.hasAction()) {
            String actionUrl = holder.task.cExt.action.activity;
            if (TaskUtils.isMarketOrGameCenter(actionUrl)) {
                handleMarketOrGameCenterTask(holder, actionUrl);
                return;
            }
        }

        // 跳转到指定的 activity
        AnalyticUtils.reportView(holder.task);
        TaskUtils.startTaskDetailActivity(getContext(), holder.task.id);
    }

    private void handleMarketOrGameCenterTask(TaskViewHolder holder, String actionUrl) {
        VipUtils.startUri(getContext(), actionUrl);
        // Only a task in state 0 gets a TASK_BEGIN request; other states just open the URL.
        if (holder.task.stat == 0) {
            sendRequest(VipRequest.buildRequest(RequestType.TASK_BEGIN).setParams(holder.task.id));
        }
    }

    /**
     * Progress 0 to 99 shows a percentage on the button, e.g. 45 formats download_progress with
     * 45; any other value, such as 100 or a negative one, restores the normal button.
     */
    public void onDownloadNotify(long id, int progress) {
        // Only tasks with a bound row are handled; notifications for other ids are dropped.
        TaskViewHolder holder = getViewHolderByTaskId(id);
        if (holder != null) {
            if (progress >= 0 && progress < 100) {
                TaskInfo task = VipModel.getTaskInfo(id);
                if (task != null) {
                    // Progress 0 starts download monitoring for the task unless it is already
                    // monitored.
                    if (progress == 0 && !ApkDownloader.isMonitored(task)) {
                        ApkDownloader.monitorDownloadProgress(task);
                    }
                    // Sent on every notification while the model still reports state 0 for the
                    // task.
                    if (task.stat == 0) {
                        sendRequest(VipRequest.buildRequest(RequestType.TASK_BEGIN).setParams(task.id).setRef(this));
                    }
                }
                holder.button.setText(getContext().getString(R.string.download_progress, progress));
            } else {
                holder.setButton(this);
            }
        }
    }

    /**
     * Default: the row is removed at the end of the animation and no callback runs.
     */
    public void startEndAnimation(long taskId) {
        startEndAnimation(taskId, true, null);
    }

    /**
     * @param needRemoveItem whether remove item in animation.
     */
    public void startEndAnimation(long taskId, boolean needRemoveItem, Runnable onEndTask) {
        Runnable animationTask = null;
        for (ItemInfo item : mItems) {
            if (!(item instanceof CommonTaskItemInfo)) {
                continue;
            }
            CommonTaskItemInfo taskItem = (CommonTaskItemInfo) item;
            // Only the first row whose task id matches and whose holder is bound is animated.
            if (taskItem.task != null && taskItem.holder != null && taskItem.task.id == taskId) {

                animationTask = getEndTaskAnimation(taskItem.holder, needRemoveItem, onEndTask);
                animationTask.run();
                break;
            }
        }

        // With no bound row for taskId, onEndTask runs at once; otherwise it runs on the UI thread
        // after the collapse.
        if (animationTask == null && onEndTask != null) {
            onEndTask.run();
        }
    }

    public boolean isReferenceTask(TaskInfo taskInfo) {
        return mReferenceTask.contains(taskInfo.id);
    }

    /**
     * Holds fixed values: today's task count and the daily limit given at construction.
     */
    static class TaskConstraintImp implements TaskConstraint {
        private int mTodayTask = -1;
        private int mTaskLimit;

        public TaskConstraintImp(int todayTask, int taskLimit) {
            mTodayTask = todayTask;
            mTaskLimit = taskLimit;
        }

        @Override
        public int getTodayTaskNum() {
            return mTodayTask;
        }

        @Override
        public int getDailyTaskLimit() {
            return mTaskLimit;
        }

    }

    /**
     * Block is a flag, not a count: one unblock releases it however many blocks came before. While
     * blocked, only the latest payload is kept, each new one replacing the previous.
     */
    private class UpdateBlocker {
        private boolean mIsBlock = false;
        private UserTasks mTasks = null;

        public void block() {
            mIsBlock = true;
        }

        /**
         * Returns true only when setUserTasks was called; a null payload while unblocked does
         * nothing and returns false.
         */
        public boolean tryUpdate(UserTasks userTasks) {
            if (mIsBlock) {
                mTasks = userTasks;
            } else if (userTasks != null) {
                // The held payload is cleared before applying so a later unblock does not apply it
                // again.
                mTasks = null;
                setUserTasks(userTasks);
                return true;
            }
            return false;
        }

        public boolean unblock() {
            mIsBlock = false;
            // The flag is cleared first, so this call applies the held payload when there is one.
            return tryUpdate(mTasks);
        }
    }

    /**
     * For an http image URL the default icon is shown while loading, then the remote icon replaces
     * it on the row currently bound to the task id, not on the passed view; a failed load or a
     * non-http URL shows the default icon.
     */
    public void setTaskIcon(final TaskInfo task, final ImageView view) {
        if (!TextUtils.isEmpty(task.cImg) && VipUtils.isStartWithHttp(task.cImg)) {
            // Shared by the callbacks below: once the remote icon is set, setResult makes a
            // still-pending default icon load refuse to overwrite it.
            final DefaultIconSetChecker defaultIconSetChecker = new DefaultIconSetChecker();
            mImageLoader.load(null, task.cImg, new SimpleImageLoader.OnImageLoadedHandler() {
                @Override
                public void onLoaded(Object o, final Bitmap bitmap) {
                    // A drawable already generated for this same Bitmap instance is reused;
                    // otherwise it is generated in the background, set on the UI thread, then
                    // cached.
                    Reference<Drawable> refDrawable = mTaskIconMap.get(bitmap);
                    Drawable drawable = null;
                    if (refDrawable != null) {
                        drawable = refDrawable.get();
                    }

                    if (drawable != null) {
                        setIconToView(task.id, drawable, task.cImg, defaultIconSetChecker);
                    } else {
                        RunnableHelper.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                final Drawable d = ImageUtils.generateIcon(bitmap); // cached
                                RunnableHelper.runInUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setIconToView(task.id, d, task.cImg, defaultIconSetChecker);
                                        mTaskIconMap.put(bitmap, new SoftReference<Drawable>(d));
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void onFailed(Object o, int status) {
                    setDefaultTaskIcon(task, view, defaultIconSetChecker);
                }

                @Override
                public void onBeforeLoadUrl(Object o) {
                    // Looks the holder up by task id, so the default icon goes to the view now
                    // bound to this task.
                    TaskViewHolder holder = getViewHolderByTaskId(task.id);
                    if (holder != null) {
                        setDefaultTaskIcon(task, holder.icon, defaultIconSetChecker);
                    }
                }
            });
        } else {
            setDefaultTaskIcon(task, view, null);
        }
    }

    /**
     * True only when the view exists and its tag is a String equal to tag.
     */
    private boolean isSetStringTag(View v, String tag) {
        boolean isSet = false;
        if (v != null) {
            Object viewTag = v.getTag();
            if (viewTag instanceof String && TextUtils.equals((String) viewTag, tag)) {
                isSet = true;
            }
        }
        return isSet;
    }

    /**
     * The tag is the task's app package, or DEFAULT_ICON when there is none; if the view already
     * carries that tag, nothing is loaded. The tag is set before the load so the checker can
     * detect a view reused for another task.
     */
    private void setDefaultTaskIcon(final TaskInfo task, final ImageView view,
            final ImageUtils.ConsistentConfirmCallback checker) {

        String appPackage = null;
        if (task.cExt != null && !TextUtils.isEmpty(task.cExt.app)) {
            appPackage = task.cExt.app;
        }

        final String tag = TextUtils.isEmpty(appPackage) ? DEFAULT_ICON : appPackage;

        if (!isSetStringTag(view, tag)) {
            view.setTag(tag);

            final String taskTag = tag;
            ImageUtils.ConsistentConfirmCallback innerChecker = new ImageUtils.ConsistentConfirmCallback() {
                @Override
                public boolean shouldSet(View view) {
                    // Applies the drawable only if the outer checker allows it and the view's tag
                    // still equals this call's tag.
                    return (checker == null || checker.shouldSet(view))
                            && (view.getTag() instanceof String && TextUtils.equals((String) view.getTag(), taskTag));
                }
            };

            final String finalAppPackage = appPackage;
            ImageUtils.setDrawable(view, new ImageUtils.DrawableLoader() {
                @Override
                public Drawable load() {
                    Drawable drawable = null;
                    // Tries the installed app's icon first, falling back to the shared default
                    // icon built from icon_task.
                    if (!TextUtils.isEmpty(finalAppPackage)) {
                        drawable = VipUtils.getApplicationIcon(getContext(), finalAppPackage);
                    }

                    if (drawable == null) {
                        drawable = mDefaultIcon.get();
                        if (drawable == null) {
                            drawable = ImageUtils.generateIcon(
                                    getContext().getResources().getDrawable(R.drawable.icon_task));
                            // If two loads race, the first stored icon stays cached; the loser
                            // still returns its own copy.
                            mDefaultIcon.compareAndSet(null, drawable); // cache default icon
                        }
                    }
                    return drawable;
                }
            }, innerChecker);

        }
    }

    /**
     * Once setResult is called, shouldSet stays false for every later check.
     */
    private class DefaultIconSetChecker implements ImageUtils.ConsistentConfirmCallback {
        private boolean mResultSet;

        public void setResult() {
            mResultSet = true;
        }

        @Override
        public boolean shouldSet(View view) {
            return !mResultSet;
        }
    }

    /**
     * Nothing happens when no bound row has this task id.
     */
    private void setIconToView(long id, Drawable drawable, String tag, DefaultIconSetChecker defaultIconSetChecker) {
        TaskViewHolder holder = getViewHolderByTaskId(id);
        if (holder != null) {
            defaultIconSetChecker.setResult();
            // Tagging with the image URL makes later default-icon checks fail the tag match, so a
            // pending default load cannot replace the remote icon.
            holder.icon.setTag(tag);
            holder.icon.setImageDrawable(drawable);
        }
    }

    /**
     * Linear scan; a row matches only when both its item's task and its holder's bound task have
     * the id, which excludes a holder rebound to another task.
     */
    private TaskViewHolder getViewHolderByTaskId(long taskId) {
        for (ItemInfo item : mItems) {
            if (!(item instanceof CommonTaskItemInfo)) {
                continue;
            }
            CommonTaskItemInfo taskItem = (CommonTaskItemInfo) item;
            if (taskItem.holder != null && taskItem.task != null
                    && (taskItem.holder.task.id == taskId)
                    && (taskItem.task.id == taskId)) {

                return taskItem.holder;
            }
        }
        return null;
    }

    public SimpleImageLoader getImageLoader() {
        return mImageLoader;
    }


    /**
     * Passed to processTaskClick; query start shows a progress bar on the task's button and
     * completion hides it. mTaskConstraint stays null until getTaskConstraint or the first changed
     * data creates it.
     */
    QueryMonitor mMonitor = new QueryMonitor() {
        @Override
        public void onQueryBegin(Object monitorKey) {
            // The key must be a Long task id; any other key type fails the cast.
            TaskViewHolder holder = getViewHolderByTaskId((Long) monitorKey);
            if (holder != null) {
                holder.showButtonProgress(true, mTaskConstraint);
            }
        }

        @Override
        public void onQueryCompleted(Object monitorKey) {
            TaskViewHolder holder = getViewHolderByTaskId((Long) monitorKey);
            if (holder != null) {
                holder.showButtonProgress(false, mTaskConstraint);
            }
        }
    };

}
