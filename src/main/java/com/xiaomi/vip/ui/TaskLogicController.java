/*
 * Reacts to vip request results on a task screen: it updates the task list for task, award and
 * refresh results, plays list-item, experience and level-upgrade animations, and shows award or
 * upgrade prompt dialogs. Results enter through onResult or processResult. While a list-item
 * shrink animation runs or the activity is hidden, they are stored as PendingRunnable entries and
 * replayed when the animation ends or flushAllPending is called. Award results pass through
 * handleTaskResult and handleTaskAward to showPromptOrFloatingAnimation, which picks between the
 * upgrade animation with its prompt, a queued score animation, and a prompt dialog. The host
 * supplies a TaskLogicCallback for list updates, requests and item animations, and initialize must
 * run before flushAllPending.
 */
package com.xiaomi.vip.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.RequestSender;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.Command;
import com.xiaomi.vip.model.CommandType;
import com.xiaomi.vip.model.OtherEventParamUtil;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.AwardTaskInfo;
import com.xiaomi.vip.protocol.LevelExtInfo;
import com.xiaomi.vip.protocol.LevelInfo;
import com.xiaomi.vip.protocol.PromptInfo;
import com.xiaomi.vip.protocol.RequestParamUtil;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TaskExtInfo;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.UserInfo;
import com.xiaomi.vip.ui.animations.FlyawayAnimationController;
import com.xiaomi.vip.ui.animations.LevelUpgradeAnimationController;
import com.xiaomi.vip.ui.animations.UserExpAnimationController;
import com.xiaomi.vip.ui.prompt.PromptDialog;
import com.xiaomi.vip.utils.AwardUtils;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.LogHelpers;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RequestHelper;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.StringUtils;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.ToastUtil;
import com.xiaomi.vip.utils.TrafficPiecesUtils;
import com.xiaomi.vip.utils.VipActivityProxy;
import com.xiaomi.vip.utils.VipUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class TaskLogicController {
    /**
     * Three seconds (3000 ms); sendLevelRequestIfNeed waits this long between the request for the
     * current level and the one for the next level.
     */
    public static final long SAME_REQUEST_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(3);
    /**
     * Null-object callback whose methods do nothing and return null or false. Until a real
     * callback is set, shouldShowAwardPopups is true and sendRequest drops every request.
     */
    private static final TaskLogicCallback DUMMY_TASK_LOGIC_CALLBACK = new TaskLogicHandler();

    /**
     * Icon key written into a level's extension info when its icon URL is empty, before the
     * upgrade prompt is shown.
     */
    private static final String UPGRADED_ICON = "upgraded_icon";

    private VipActivityProxy mActivityProxy;
    /**
     * The result of this type is processed even when award popups are discarded, and it triggers
     * notifyRefreshComplete whether it succeeded or failed.
     */
    private RequestType mRefreshStateRequestType;
    private UserExpAnimationController mUserExpAnimationController =
        new UserExpAnimationController();

    /**
     * True from the start of the shrink animation until onAnimationEnd runs; while it is true,
     * results that arrive with pendingIfNotReady set are pended.
     */
    private boolean mAnimIsShown = false;
    /**
     * Set by initialize; it gates both the shrink animation after an award and the end animation
     * after a give-up.
     */
    private boolean mShowAnimation = true;
    /**
     * Deferred processResult replays; drained when the shrink animation ends or when
     * flushAllPending runs.
     */
    private List<PendingRunnable> mPendingTask = new ArrayList<>();
    /**
     * End animations for awards that arrived while the activity was hidden; flushAllPending runs
     * them before mPendingTask.
     */
    private List<PendingRunnable> mPendingAnimTask = new ArrayList<>();
    private AnimationQueue mAnimationQueue;
    /**
     * Prompts that TaskUtils.showPromptDialog rejected; each dialog dismissal polls one of them
     * and shows it, first in first out.
     */
    private Queue<PromptInfo> mPromptInfoQueue = new LinkedList<>();
    /**
     * Last dialog reported as created; it is handed back to TaskUtils.showPromptDialog on every
     * later prompt.
     */
    private PromptDialog mPromptDialog;
    private TaskLogicCallback mTaskLogicCallback = DUMMY_TASK_LOGIC_CALLBACK;
    private IPromptDialogCreateDelegate mDialogCreateDelegate;

    private RequestParamUtil mRequestParamUtil = new RequestParamUtil();
    /**
     * A single shared record of an upgrade prompt that is waiting for a LEVEL_LIST response;
     * onLevelList consumes it.
     */
    private PendingCheckPostAwardInfo mPendingCheckPostAwardInfo = new PendingCheckPostAwardInfo();
    /**
     * Being a set, it registers a listener added twice only once, and the notification order is
     * not defined.
     */
    private Set<OnPromptDialogLifeCycleListener> mOnPromptDialogLifeCycleListener = new HashSet<>();

    /**
     * Receives the Runnable that builds the dialog. Returning true means the delegate has taken
     * charge of running it; returning false makes showPromptDialog run it at once.
     */
    public interface IPromptDialogCreateDelegate {
        boolean delegateDialogCreate(Runnable dlgCreate);
    }

    public interface OnPromptDialogLifeCycleListener {
        void onDialogCreated();

        /**
         * queueSize is the number of rejected prompts still waiting at the moment of dismissal,
         * counted before the next one is polled.
         */
        void onDismissed(PromptInfo promptInfo, int reason, int queueSize);
    }

    /**
     * Uses the flag given to initialize (true by default). handleTaskGiveUp checks it to choose
     * between an immediate list update and an item animation.
     */
    public boolean shouldShowListViewItemAnimation() {
        return mShowAnimation;
    }

    public boolean shouldShowAwardPopups() {
        // Task id 0 asks the callback about award popups in general rather than about a specific
        // task.
        boolean discardAwardPopups = mTaskLogicCallback.shouldDiscardAwardPopups(0);
        MvLog.debug(this, "discard award popups %B", discardAwardPopups);
        return !discardAwardPopups;
    }

    /**
     * Calls the full initialize with disappear animations on and no animation-end listener.
     */
    public void initialize(VipActivityProxy proxy, View animationContainer, RequestType refreshStateRequestType) {
        initialize(proxy, animationContainer, refreshStateRequestType, true, null);
    }

    public void initialize(VipActivityProxy proxy, View animationContainer, RequestType refreshStateRequestType, boolean isShouldShowDisappearAnimation) {
        initialize(proxy, animationContainer, refreshStateRequestType, isShouldShowDisappearAnimation, null);
    }

    /**
     * Each call builds a new AnimationQueue, so any nodes queued by an earlier call are dropped.
     * The current callback is used for the level requests sent here, so setTaskLogicCallback
     * should come first.
     */
    public void initialize(VipActivityProxy proxy, View animationContainer, RequestType refreshStateRequestType,
            boolean isShouldShowDisappearAnimation, OnAnimationEndListener listener) {
        mActivityProxy = proxy;
        mUserExpAnimationController.initialize(proxy.getActivity(), animationContainer);
        mRefreshStateRequestType = refreshStateRequestType;
        mAnimationQueue = new AnimationQueue(proxy, mUserExpAnimationController);
        mAnimationQueue.setOnAnimationEndListener(listener);
        mShowAnimation = isShouldShowDisappearAnimation;

        // The immediate request goes through whatever callback is set now, and the dummy drops it.
        // The delayed request for the next level reads the field again three seconds later.
        sendLevelRequestIfNeed();
    }

    public RequestType getRefreshStateRequestType() {
        return mRefreshStateRequestType;
    }

    public void addOnPromptDialogLifeCycleListener(OnPromptDialogLifeCycleListener onPromptDialogLifeCycleListener) {
        mOnPromptDialogLifeCycleListener.add(onPromptDialogLifeCycleListener);
    }

    public void setDialogCreateDelegate(IPromptDialogCreateDelegate dialogCreateDelegate) {
        mDialogCreateDelegate = dialogCreateDelegate;
    }

    /**
     * Ignored before initialize because no AnimationQueue exists yet; in that case pass the
     * listener to initialize instead.
     */
    public void setOnAnimationEndListener(OnAnimationEndListener onAnimationEndListener) {
        if (isInitialized()) {
            mAnimationQueue.setOnAnimationEndListener(onAnimationEndListener);
        }
    }

    public boolean isInitialized() {
        return mActivityProxy != null;
    }

    public interface OnAnimationEndListener {
        void onAnimationEnd(List<AwardTaskInfo> times);

        void onAllAnimationsEnd();
    }

    /**
     * Plays experience animations one batch at a time. A batch holds up to three score nodes, and
     * an upgrade node always plays alone. After each batch ends, the next one is scheduled 250 ms
     * later on the UI thread.
     */
    private static class AnimationQueue {
        private final VipActivityProxy mAct;
        private final Queue<AwardTaskInfo> mQueue = new LinkedList<>();
        private final UserExpAnimationController mController;
        private boolean mIsAnimating;
        private OnAnimationEndListener mOnAnimationEndListener;

        AnimationQueue(VipActivityProxy activity, UserExpAnimationController controller) {
            mAct = activity;
            mController = controller;
        }

        /**
         * While the screen is hidden or destroyed this returns before polling, so queued nodes
         * stay in place for a later invoke.
         */
        void invoke() {
            if (!mAct.isShown() || mAct.isActivityDestroyed()) {
                MvLog.debug(this, "hidden ? %B, discard animation", !mAct.isShown());
                return;
            }

            // mIsAnimating is set when an animation starts below and cleared in the end
            // callbacks.
            if (mIsAnimating) {
                MvLog.debug(this, "return for animating");
                return;
            }

            MvLog.debug(this, "invoke entry %s", mQueue.size());
            AwardTaskInfo upgradedNode = null;
            final List<AwardTaskInfo> nodes = new ArrayList<>();
            // Trace with queue [A score, B score, C upgrade]: n is 3, A and B are polled, then C
            // is upgraded while nodes is not empty, so it stays queued and the loop breaks. A and
            // B play together. On the next invoke C is the head with nodes empty, so it is polled
            // alone as upgradedNode.
            int n = Math.min(3, mQueue.size());
            for (int i = 0; i < n; i++) {
                AwardTaskInfo head = mQueue.peek();

                boolean upgraded = mController.isUpgraded(head);
                if (!upgraded || nodes.isEmpty()) {
                    MvLog.debug(this, "not upgraded or nodes are empty %s", nodes.size());
                    mQueue.poll();

                    nodes.add(head);
                    if (upgraded) {
                        upgradedNode = head;
                    }
                }

                if (upgraded) {
                    break;
                }
            }

            // True only when nothing was polled, which happens when the queue was empty.
            if (nodes.isEmpty() && upgradedNode == null) {
                return;
            }

            mIsAnimating = true;

            // The upgrade node plays alone through showAnimationIfNeed, and its completion does
            // not notify mOnAnimationEndListener.
            if (upgradedNode != null) {
                MvLog.debug(this, "show upgraded node %s", upgradedNode);
                mController.showAnimationIfNeed(upgradedNode,
                    new UserExpAnimationController.OnAnimationFinishedListener() {
                        @Override
                        public void onOver(boolean delay) {
                            mIsAnimating = false;
                            handleNext();
                        }
                    });
                return;
            }

            MvLog.debug(this, "show score nodes %s %s", nodes, ContainerUtil.getSize(nodes));
            // When the score animation ends, the listener receives the batch. onAllAnimationsEnd
            // also fires if the queue is empty at that moment.
            mController.showAddedExpsAnimation(nodes, new FlyawayAnimationController.OnFlyawayAnimationListener() {
                @Override
                public void onEnd() {
                    if (mOnAnimationEndListener != null) {
                        mOnAnimationEndListener.onAnimationEnd(nodes);

                        if (mQueue.isEmpty()) {
                            mOnAnimationEndListener.onAllAnimationsEnd();
                        }
                    }

                    // The flag is cleared only after the listener calls, so an invoke made from
                    // inside a listener returns early with the animating log.
                    mIsAnimating = false;
                    handleNext();
                }
            });
        }

        /**
         * Only enqueues the node; the caller must call invoke to start playing.
         */
        void addNode(AwardTaskInfo awardTaskInfo) {
            mQueue.add(awardTaskInfo);
        }

        /**
         * Re-checks the queue after the 250 ms delay, because nodes may have been consumed by an
         * invoke in the meantime.
         */
        private void handleNext() {
            RunnableHelper.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    if (!mQueue.isEmpty()) {
                        invoke();
                    }
                }
            }, 250);
        }

        public void setOnAnimationEndListener(OnAnimationEndListener onAnimationEndListener) {
            mOnAnimationEndListener = onAnimationEndListener;
        }
    }

    /**
     * Host-side operations. Through RequestSender it also provides sendRequest, which the
     * level-list requests go through.
     */
    public interface TaskLogicCallback extends RequestSender {

        void notifyRefreshComplete();

        void onDownloadNotify(long taskId, int progress);

        void updateTaskWithCache(RequestType taskType, boolean reloadTaskList);

        void startEndAnimation(long taskId, boolean removeItem, Runnable onEndTask);

        void startEndAnimation(long taskId);

        void blockUpdate();

        void unBlockUpdate();

        void cancelLongPress();

        TaskInfo findTask(long taskId);
        /**
         * Returning true makes processResult skip every award-related step, leaving only the
         * refresh-type handling.
         */
        boolean shouldDiscardAwardPopups(long taskId);

        void onLevelUpgraded(int fromLevel, int toLevel);
    }

    /**
     * No-op adapter; hosts can extend it and override only what they need, and it also serves as
     * the dummy callback.
     */
    public static class TaskLogicHandler implements TaskLogicCallback {

        @Override
        public void onDownloadNotify(long taskId, int progress) {
        }

        @Override
        public void updateTaskWithCache(RequestType taskType, boolean reloadTaskList) {
        }

        @Override
        public void startEndAnimation(long taskId, boolean removeItem, Runnable onEndTask) {
        }

        @Override
        public void startEndAnimation(long taskId) {
        }

        @Override
        public void blockUpdate() {
        }

        @Override
        public void cancelLongPress() {
        }

        @Override
        public void unBlockUpdate() {
        }

        @Override
        public void notifyRefreshComplete() {
        }

        @Override
        public TaskInfo findTask(long taskId) {
            return null;
        }

        @Override
        public boolean shouldDiscardAwardPopups(long taskId) {
            return false;
        }

        @Override
        public void onLevelUpgraded(int fromLevel, int toLevel) {
        }

        @Override
        public void sendRequest(VipRequest request) {
        }
    }

    public void setTaskLogicCallback(TaskLogicCallback taskLogicCallback) {
        // Passing null restores the dummy, so mTaskLogicCallback is never null.
        mTaskLogicCallback = taskLogicCallback == null ? DUMMY_TASK_LOGIC_CALLBACK : taskLogicCallback;
    }

    /**
     * Results that arrive while the controller is not ready are pended rather than applied.
     */
    public void onResult(RequestType type, VipResponse res, Object... requestParams) {
        processResult(true, type, res, requestParams);
    }

    /**
     * Drops the result when the controller is not initialized or the activity is destroyed. A
     * traffic conversion result is dropped, not pended, when hidden. A replayed result arrives
     * with pendingIfNotReady false, so it is applied even if the screen is still hidden or
     * animating.
     */
    public void processResult(boolean pendingIfNotReady, RequestType type, VipResponse res, Object... requestParams) {
        MvLog.info(this, "TaskLogicController received result %s", type);

        if (!isInitialized()) {
            MvLog.debug(this, "%s : discard %s for not initialized", mActivityProxy, type);
            return;
        }

        if (mActivityProxy.isActivityDestroyed()) {
            MvLog.info(this, "discard %s for activity %s destroyed", type, mActivityProxy);
            return;
        }

        if (type == RequestType.CONVERT_TRAFFIC_INTO_EXPERIENCE) {
            if (!isShown()) {
                return;
            }
        }

        boolean shouldShowAwardPopups = shouldShowAwardPopups();
        // With popups discarded, only a result of mRefreshStateRequestType goes on, and only
        // onTaskTypesAndUserInfo runs for it, now or as a pended replay.
        if (shouldShowAwardPopups || type == mRefreshStateRequestType) {
            if (shouldShowAwardPopups) {
                // onLevelList runs before the pending decision and keeps its own pending logic for
                // the upgrade prompt.
                onLevelList(pendingIfNotReady, type, res, requestParams);
                syncUserDataIntoAnimationController();
            }

            if (pendingIfNotReady && isAnimationShowingOrActivityHidden()) {
                pendCurrent(type, res, requestParams);
            } else {
                onTaskTypesAndUserInfo(type, res, requestParams);
                if (shouldShowAwardPopups) {
                    onTakeAwardedPackage(type, res);
                    onConvertTrafficIntoExp(type, res);
                }
            }
        }
    }

    /**
     * Shows a dialog with the success text from resources, or with the server's errMsg on failure.
     */
    private void onConvertTrafficIntoExp(RequestType type, VipResponse res) {
        if (type == RequestType.CONVERT_TRAFFIC_INTO_EXPERIENCE) {
            Resources res1 = MiVipAppDelegate.getApp().getResources();
            String title = res1.getString(R.string.exchange_toast);
            String confirmBtnText = res1.getString(R.string.button_confirm);
            String toastText;
            if (res.isSuccess()) {
                MvLog.info(this, "refresh latest pieces info after converting, and set activity result to refresh task list later.");
                toastText = res1.getString(R.string.exchange_success);
            } else {
                MvLog.error(this, "Failed to exchange traffic to experience");
                toastText = res.errMsg;
            }

            TrafficPiecesUtils.showToastDialog(mActivityProxy.getActivity(), title, toastText, confirmBtnText);
        }
    }

    /**
     * Shows a toast only for a failed package take while the screen is shown; success is handled
     * elsewhere.
     */
    private void onTakeAwardedPackage(RequestType type, VipResponse res) {
        if (type == RequestType.TAKE_AWARDED_PACKAGE
                && !res.isSuccess() && isShown()) {
            ToastUtil.show(R.string.take_awarded_package_failed);
        }
    }
    /**
     * On success, task and award results have their task id read from the request parameters and
     * are dispatched. Every covered type then refreshes the list from cache, with reloadTaskList
     * equal to the success flag. Failures also toast errMsg.
     */
    private void onTaskTypesAndUserInfo(RequestType type, VipResponse res, Object[] requestParams) {
        if (RequestType.isTaskType(type) || isCaredRequests(type)
                || type == RequestType.USER_INFO || type == RequestType.TASK_DETAIL) {

            if (res.isSuccess()) {

                if (RequestType.isTaskType(type) || hasAwardTaskInfo(type)) {
                    // setData stores the type and parameters that getTaskId then reads, so these
                    // two calls must stay in this order.
                    mRequestParamUtil.setData(type, requestParams);
                    long taskId = mRequestParamUtil.getTaskId();

                    MvLog.info(this, "TaskLogicController, onResult, type = %s, task Id = %s", type, taskId);

                    handleTaskResult(type, taskId, res);
                }

                updateTaskWithCache(type, true);
            } else {
                MvLog.warn(this, "request %s failed %s", type,
                        res.errMsg);
                updateTaskWithCache(type, false);
                ToastUtil.show(res.errMsg);
            }

            // Fires on failure as well, so the host's refresh indicator stops either way.
            if (type == mRefreshStateRequestType) {
                mTaskLogicCallback.notifyRefreshComplete();
            }
        }
    }

    /**
     * Award types plus the refresh type; both count as handled results in onTaskTypesAndUserInfo.
     */
    public boolean isCaredRequests(RequestType type) {
        return hasAwardTaskInfo(type) || type == mRefreshStateRequestType;
    }

    public static boolean hasAwardTaskInfo(RequestType type) {
        return RequestType.isAwardType(type);
    }

    /**
     * The replay passes false so that it does not pend itself again when it runs.
     */
    private void pendCurrent(final RequestType type, final VipResponse res,
            final Object[] requestParams) {
        MvLog.info(this, "add pending task of %s for animation shown %B, activity shown %B", type,
                mAnimIsShown, isShown());
        mPendingTask.add(new PendingRunnable(type) {
            @Override
            public void runOnce() {
                processResult(false, type, res, requestParams);
            }
        });
    }

    // fetch user info right before animation ui possible to show
    private void syncUserDataIntoAnimationController() {
        // Loads the user info asynchronously, so the controller receives it in a later callback
        // rather than before this method returns.
        if (mUserExpAnimationController != null && mUserExpAnimationController.needUserInfo()) {
            VipModel.loadUserInfo(new VipModel.ModelDataLoader<UserInfo>() {
                @Override
                public void onLoaded(UserInfo data) {
                    mUserExpAnimationController.setUserInfoIfNeed(data);
                }
            });
        }
    }

    /**
     * Acts only when a LEVEL_LIST result arrives while an upgrade prompt waits. If the screen is
     * shown, the prompt is shown and the record is cleared. If it is hidden, a replay of the whole
     * result is pended, which is possible only when pendingIfNotReady is true.
     */
    private void onLevelList(boolean pendingIfNotReady, final RequestType type,
                             final VipResponse res, final Object[] requestParams) {
        if (type == RequestType.LEVEL_LIST) {
            if (mPendingCheckPostAwardInfo.isValid()) {
                if (isShown()) {
                    MvLog.info(this, "show pending upgrade prompt %s", mPendingCheckPostAwardInfo);
                    showUpgradePrompt(mPendingCheckPostAwardInfo.awardTaskInfo, mPendingCheckPostAwardInfo.taskId);
                    // Cleared whatever showUpgradePrompt returns. If level info is still outdated,
                    // the record still holds the same task id, so showUpgradePrompt returns
                    // DO_NOTHING instead of requesting again.
                    mPendingCheckPostAwardInfo.clear();
                } else if (pendingIfNotReady) {
                    MvLog.info(this, "add pending task : upgrade prompt %s", mPendingCheckPostAwardInfo);
                    mPendingTask.add(new PendingRunnable(type) {
                        @Override
                        public void runOnce() {
                            processResult(false, type, res, requestParams);
                        }
                    });
                }
            }
        }
    }

    private boolean isAnimationShowingOrActivityHidden() {
        return mAnimIsShown || !isShown();
    }

    /**
     * Only download progress commands are forwarded; every other command type is ignored.
     */
    public void onOtherEvent(Command cmd) {
        if (cmd.type == CommandType.DownloadNotify) {
            OtherEventParamUtil util = new OtherEventParamUtil();
            util.setCommand(cmd);

            mTaskLogicCallback.onDownloadNotify(util.getDownloadTaskId(), util.getDownloadProgress());
        }
    }

    private void updateTaskWithCache(final RequestType taskType, final boolean updateTaskList) {
        mTaskLogicCallback.updateTaskWithCache(taskType, updateTaskList);
    }

    /**
     * Dereferences mActivityProxy without a check, so callers must run after initialize.
     */
    private boolean isShown() {
        return mActivityProxy.isShown();
    }

    /**
     * Dispatches a successful task response according to its request type.
     *
     * @param type     task type
     * @param taskId   task id
     * @param response response of the request.
     */
    private void handleTaskResult(RequestType type, long taskId, VipResponse response) {
        // For award types the task id comes from the request parameters. When it is 0, the id
        // inside the response replaces it: taskId 0 with awardTaskInfo.taskId 42 yields 42 and
        // logs a warning, while a non-zero id is kept even if the response differs.
        if (hasAwardTaskInfo(type)) {
            if (response.value instanceof AwardTaskInfo) {
                AwardTaskInfo awardTaskInfo = (AwardTaskInfo) response.value;

                long correctedTaskId;
                if (taskId == 0) {
                    correctedTaskId = awardTaskInfo.taskId;
                } else {
                    correctedTaskId = taskId;
                }

                if (correctedTaskId != taskId) {
                    MvLog.warn(this, "Task id corrected to %s", correctedTaskId);
                }

                handleTaskAward(correctedTaskId, awardTaskInfo);
            } else {
                MvLog.warn(this, "Unexpected response type of TASK_AWARD %s", response.value);
            }
        } else if (type == RequestType.TASK_GIVE_UP) {
            handleTaskGiveUp(taskId);
        } else if (type == RequestType.TASK_BEGIN) {
            loadShareBitmapIfNeed(taskId);
        }
    }

    /**
     * Returns early, with a log, when the activity is gone or the callback cannot find the task.
     */
    public void loadShareBitmapIfNeed(long taskId) {
        MvLog.info(this, "load share bitmap if need for taskid %s", taskId);

        if (mActivityProxy == null || mActivityProxy.isActivityDestroyed()) {
            MvLog.warn(this, "activity destroyed");
            return;
        }

        TaskInfo userTask = mTaskLogicCallback.findTask(taskId);
        if (userTask == null) {
            MvLog.info(this, "failed to retrieve user task %s", taskId);
            return;
        }
    }

    private Activity getActivity() {
        return mActivityProxy.getActivity();
    }

    /**
     * If shown, the item shrinks and the prompt or floating animation plays. If hidden, list
     * updates are blocked and only the item end animation is pended; no prompt or score animation
     * is queued for that award.
     */
    private void handleTaskAward(final long taskId, final AwardTaskInfo awardTaskInfo) {
        if (!shouldShowAwardPopups()) {
            return;
        }

        loadShareBitmapIfNeed(taskId);

        if (isShown()) {
            MvLog.info(this, "handle task award %s", taskId);
            showShrinkAnimationIfNeed(taskId);
            showPromptOrFloatingAnimation(taskId, awardTaskInfo);
        } else {
            MvLog.info(this, "pending handle task award %s", taskId);
            mTaskLogicCallback.blockUpdate();
            mPendingAnimTask.add(new PendingRunnable(RequestType.TASK_AWARD) {
                @Override
                public void runOnce() {
                    mTaskLogicCallback.startEndAnimation(taskId);
                }
            });
        }
    }

    /**
     * Sets mAnimIsShown before starting the item animation (with removeItem true); its end
     * runnable clears the flag through onAnimationEnd.
     */
    private void showShrinkAnimationIfNeed(long taskId) {
        if (mShowAnimation) {
            MvLog.debug(this, "animation is shown");
            mAnimIsShown = true;
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    onAnimationEnd();
                }
            };

            mTaskLogicCallback.startEndAnimation(taskId, true, runnable);
        }
    }

    /**
     * The flag is cleared first, so the flushed replays and any new results see the controller as
     * ready.
     */
    private void onAnimationEnd() {
        MvLog.info(this, "set animation flag to hidden state");
        mAnimIsShown = false;

        RunnableHelper.runInUIThread(new Runnable() {

            @Override
            public void run() {
                if (ContainerUtil.hasData(mPendingTask)) {
                    MvLog.debug(this, "flush pending %s tasks (%s) on end-animation", mPendingTask.size(),
                            LogHelpers.ListFormatter.obtain(mPendingTask, ","));
                    flushPendingTasks(mPendingTask);
                }
            }
        });
    }

    /**
     * show animation first if upgraded
     *
     * @param taskId taskid
     * @param awardTaskInfo awardTaskInfo
     */
    private void showPromptOrFloatingAnimation(final long taskId,
                                               final AwardTaskInfo awardTaskInfo) {
        // A missing task is only logged; showTaskAwardPrompt later accepts a null task and then
        // uses the server prompt alone.
        final TaskInfo userTask = VipModel.getTaskInfo(taskId);
        if (userTask == null) {
            MvLog.info(this, "failed to retrieve user task %s", taskId);
        }
        // Whether a level was gained is decided by the animation controller, from the new level in
        // the award's user info.
        final boolean isUpgraded = awardTaskInfo.userInfo != null
                && mUserExpAnimationController.isUpgraded(awardTaskInfo.userInfo.level);
        MvLog.debug(this, "showPromptOrFloatingAnimation %s, is upgraded %s", taskId, isUpgraded);

        int oldLevel = VipUtils.getUserLevel();
        // Reported as a single step: an award reporting level 5 gives onLevelUpgraded(4, 5),
        // whatever the level was before. oldLevel only feeds the log.
        if (isUpgraded && VipUtils.hasValidLevel(awardTaskInfo.userInfo)) {
            final int toLevel = awardTaskInfo.userInfo.level;
            final int fromLevel = toLevel - 1;
            mTaskLogicCallback.onLevelUpgraded(fromLevel, toLevel);
            MvLog.info(this, "will load latest level list on %s , level %s", taskId, oldLevel);
        }

        if (isUpgraded) {
            MvLog.info(this, "show upgrade animation. task Id %s,  AwardTaskInfo %s", taskId, awardTaskInfo);
            // When the upgrade animation ends, the upgrade prompt is tried. Only a DO_NOTHING
            // result falls back to the award prompt; with REQUESTED_LEVEL_INFO the upgrade prompt
            // appears later through onLevelList.
            mUserExpAnimationController.showLevelUpgradedAnimation(UserExpAnimationController.getScore(awardTaskInfo),
                  new LevelUpgradeAnimationController.OnLevelUpgradeAnimationListener() {
                      @Override
                      public void onEnd() {
                          ShowUpgradePromptResult result = showUpgradePrompt(awardTaskInfo, taskId);
                          if (result == ShowUpgradePromptResult.DO_NOTHING) {
                              // show prompt when pop-up window for upgrade prompt not available
                              MvLog.info(this, "show award prompt on end of upgrade animation");
                              showTaskAwardPrompt(userTask, awardTaskInfo);
                          }
                      }
                  });
            // update animation cached level every time
            MvLog.info(this, "update animation cached level to %s", awardTaskInfo.userInfo.level);
            // Runs right after the animation starts, not at its end, so the next award is compared
            // against the new level.
            mUserExpAnimationController.updateCachedLevel(awardTaskInfo.userInfo.level);
        } else {

            // Without an upgrade, an award gets either a queued floating score animation or a
            // prompt dialog, never both.
            boolean showPrompt = AwardUtils.shouldShowAwardPrompt(awardTaskInfo);
            if (!showPrompt) {
                MvLog.info(this, "post animation for %s %s", taskId, awardTaskInfo);
                mAnimationQueue.addNode(awardTaskInfo);
                mAnimationQueue.invoke();
            } else {
                MvLog.info(this, "show prompt dialog for %s", taskId);
                showTaskAwardPrompt(userTask, awardTaskInfo);
            }
        }
    }

    /**
     * Example: at level 3, level 3 is requested now and level 4 three seconds later, each only
     * when its cached level list needs updating.
     */
    private void sendLevelRequestIfNeed() {
        final int level = VipUtils.getUserLevel();
        if (VipUtils.isValidLevel(level) && mTaskLogicCallback != null) {
            sendLevelRequestOf(level);

            RunnableHelper.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    sendLevelRequestOf(level + 1);
                }
            }, SAME_REQUEST_INTERVAL_MILLIS);
        }
    }

    private void sendLevelRequestOf(int level) {
        if (VipUtils.isNeedUpdate(RequestType.LEVEL_LIST, level, level)) {
            VipRequest request = RequestHelper.buildLevelListRequest(level);
            request.setRef(this);
            mTaskLogicCallback.sendRequest(request);
            MvLog.debug(this, "send level request for level %s", level);
        } else {
            MvLog.verbose(this, "is latest level info %s", level);
        }
    }

    /**
     * Shows the level upgrade prompt, or requests the level info first when it is missing or outdated.
     */
    private ShowUpgradePromptResult showUpgradePrompt(AwardTaskInfo awardTaskInfo, long taskId) {
        // The upgrade prompt config is read from the level below the new one: reaching level 5
        // looks up level 4's LevelInfo.
        if (awardTaskInfo.userInfo == null) {
            return ShowUpgradePromptResult.DO_NOTHING;
        }

        int level = awardTaskInfo.userInfo.level - 1;
        if (!VipUtils.isValidLevel(level)) {
            MvLog.error(this, "Illegal level value %s", level);
            return ShowUpgradePromptResult.DO_NOTHING;
        }

        LevelInfo levelInfo = VipModel.getLevelInfo(level);
        // Shows the prompt only from cached level info that is present and not due for update;
        // otherwise it falls through and requests it.
        if (levelInfo != null && !VipUtils.isNeedUpdate(RequestType.LEVEL_LIST, level, level)) {
            if (levelInfo.ext == null) {
                MvLog.info(this, "no level extension info for %s", level);
                return ShowUpgradePromptResult.DO_NOTHING;
            }

            LevelExtInfo ext = levelInfo.ext;
            if (!(ext.enabled && ext.isValid())) {
                MvLog.info(this, "level upgraded prompt not enabled or info missing.");
                return ShowUpgradePromptResult.DO_NOTHING;
            }

            // Writes the fallback icon key into the ext object that was read from VipModel.
            if (ContainerUtil.isEmpty(ext.iconUrl)) {
                ext.iconUrl = UPGRADED_ICON;
            }
            MvLog.info(this, "show level upgrade dialog for %s, level %s to %s", taskId, level, level + 1);
            showPromptDialog(ext);
            return ShowUpgradePromptResult.SHOWN;
        }

        MvLog.debug(this, "level info is null or need to be updated for level %s, null %s", level, levelInfo == null);
        // Stops a second request for the same task while its earlier level request is still
        // unanswered. A different task overwrites the record.
        if (mPendingCheckPostAwardInfo.isValid()) {
            MvLog.warn(this, "last pending check not processed.");

            if (mPendingCheckPostAwardInfo.taskId == taskId) {
                MvLog.warn(this, "Forbid same level list request, same task %s when show upgrade prompt.", taskId);
                return ShowUpgradePromptResult.DO_NOTHING;
            }
        }

        mPendingCheckPostAwardInfo.awardTaskInfo = awardTaskInfo;
        mPendingCheckPostAwardInfo.taskId = taskId;
        // times is never reset, clear included, so it counts requests over the controller's whole
        // life. The call that raises it to 10 returns DO_NOTHING without a request, leaving at
        // most nine requests; the record is still stored before this check.
        mPendingCheckPostAwardInfo.times++;

        if (mPendingCheckPostAwardInfo.tooManyPendingCheck()) {
            MvLog.error(this, "too many pending check, stop it %s.", mPendingCheckPostAwardInfo);
            return ShowUpgradePromptResult.DO_NOTHING;
        }

        MvLog.info(this, "to retrieve upgrade prompt config for %s", level);
        VipRequest request = RequestHelper.buildLevelListRequest(level);
        request.setRef(this);
        // The prompt is not shown now; onLevelList shows it when the LEVEL_LIST result arrives.
        mTaskLogicCallback.sendRequest(request);

        return ShowUpgradePromptResult.REQUESTED_LEVEL_INFO;
    }

    /**
     * With no task extension, the server's prompt is used as is. Otherwise each field takes the
     * first non-empty value from the server prompt and then the task's data. Example: with no
     * server prompt, a new PromptInfo gets the title from promptTitle or the first award name, the
     * icon from the first award icon, and a null link button text. A dialog appears only if the
     * result is valid.
     */
    private void showTaskAwardPrompt(TaskInfo userTask, AwardTaskInfo awardTaskInfo) {
        if (awardTaskInfo == null) {
            return;
        }

        PromptInfo promptInfo = null;
        TaskExtInfo taskCExt = userTask == null ? null : userTask.cExt;

        if (taskCExt == null) {
            promptInfo = awardTaskInfo.getPromptInfo();
        } else {
            // When the server prompt exists, the merged values are written into that same object
            // rather than into a new one.
            promptInfo = awardTaskInfo.getPromptInfo() == null ? new PromptInfo() : awardTaskInfo.getPromptInfo();
            promptInfo.iconUrl = StringUtils.getFirstNonEmpty(
                    awardTaskInfo.getPromptInfo() == null ? null : awardTaskInfo.getPromptInfo().iconUrl,
                    userTask.getFirstAwardIconUrl());
            promptInfo.title = StringUtils.getFirstNonEmpty(
                    awardTaskInfo.getPromptInfo() == null ? null : awardTaskInfo.getPromptInfo().title,
                    taskCExt.promptTitle,
                    userTask.getFirstAwardName());
            promptInfo.message = StringUtils.getFirstNonEmpty(
                    awardTaskInfo.getPromptInfo() == null ? null : awardTaskInfo.getPromptInfo().message,
                    taskCExt.promptText);
            promptInfo.linkBtnText = awardTaskInfo.getPromptInfo() == null ? null
                    : awardTaskInfo.getPromptInfo().linkBtnText;

        }

        if (promptInfo != null && promptInfo.isValid()) {
            MvLog.info(this, "show task award prompt %s", awardTaskInfo);
            showPromptDialog(promptInfo);
        }
    }

    /**
     * Dropped when the prompt is null, the controller is not initialized, or the activity is
     * destroyed. Otherwise the delegate gets the first chance to run the dialog creation.
     */
    private void showPromptDialog(final PromptInfo promptInfo) {
        if (promptInfo == null || !isInitialized()) {
            return;
        }

        if (mActivityProxy.isActivityDestroyed()) {
            MvLog.warn(this, "activity destroyed when on load image of prompt.");
            return;
        }

        final Runnable dlgCreateTask = new Runnable() {
            @Override
            public void run() {
                doShowPromptDialog(promptInfo);
            }
        };

        if (mDialogCreateDelegate == null || !mDialogCreateDelegate.delegateDialogCreate(dlgCreateTask)) {
            dlgCreateTask.run();
        }
    }

    /**
     * Forwards dialog creation and dismissal to the registered listeners. Prompts that TaskUtils
     * rejects are queued, and the dialog it reports as created is kept for the next call.
     */
    private void doShowPromptDialog(final PromptInfo promptInfo) {
        MvLog.info(this, "call prompt dialog %s", promptInfo);
        final long perfId = MvLog.beginTiming();
        final PromptDialog.OnPromptDialogLifeCycleListener onPromptDialogLifeCycleListener =
                new PromptDialog.OnPromptDialogLifeCycleListener() {
                    @Override
                    public void onDialogCreated() {
                        MvLog.endTiming(perfId, "prompt dialog created");
                        MvLog.info(this, "prompt dialog created %s", promptInfo);

                        if (ContainerUtil.hasData(mOnPromptDialogLifeCycleListener)) {
                            for (OnPromptDialogLifeCycleListener listener : mOnPromptDialogLifeCycleListener) {
                                listener.onDialogCreated();
                            }
                        }
                    }

                    @Override
                    public void onDismissed(int reason) {
                        if (ContainerUtil.hasData(mOnPromptDialogLifeCycleListener)) {
                            for (OnPromptDialogLifeCycleListener listener : mOnPromptDialogLifeCycleListener) {
                                listener.onDismissed(promptInfo, reason, mPromptInfoQueue.size());
                            }
                        }
                        // Each dismissal shows exactly one queued prompt, so queued prompts appear
                        // one after another.
                        if (!mPromptInfoQueue.isEmpty()) {
                            PromptInfo headShareInfo = mPromptInfoQueue.poll();
                            MvLog.info(this, "show polled prompt %s", headShareInfo);
                            showPromptDialog(headShareInfo);
                        }
                    }
                };
        final TaskUtils.OnPromptDialogCallback onPromptDialogCallback = new TaskUtils.OnPromptDialogCallback() {
            @Override
            public void onPromptDialogCreated(PromptDialog dialog) {
                mPromptDialog = dialog;
            }

            @Override
            public void onPromptInfoRejected(PromptInfo promptInfo) {
                MvLog.info(this, "pending prompt info of %s", promptInfo);
                mPromptInfoQueue.add(promptInfo);
            }
        };
        TaskUtils.showPromptDialog(mActivityProxy, promptInfo,
            onPromptDialogLifeCycleListener, onPromptDialogCallback, mPromptDialog);
    }

    /**
     * With item animations off, the list is refreshed at once. If shown, the item animates without
     * being removed, and then the long press is cancelled and the list refreshed. If hidden,
     * nothing happens here.
     */
    private void handleTaskGiveUp(final long taskId) {
        if (!shouldShowListViewItemAnimation()) {
            updateTaskWithCache(RequestType.TASK_GIVE_UP, true);
            return;
        }

        if (isShown()) {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    mTaskLogicCallback.cancelLongPress();
                    updateTaskWithCache(RequestType.TASK_GIVE_UP, true);
                }
            };
            mTaskLogicCallback.startEndAnimation(taskId, false, runnable);
        }
    }

    /**
     * Runs the pended work even when the screen is still hidden or animating, logging a warning in
     * that case. Award end animations run before the deferred results.
     */
    public void flushAllPending() {
        if (mActivityProxy.isActivityDestroyed()) {
            return;
        }

        if (isAnimationShowingOrActivityHidden()) {
            MvLog.warn(this, "flush pending commands while not ready : %s %s.", isShown(), mAnimIsShown);
        }

        if (ContainerUtil.hasData(mPendingAnimTask) || ContainerUtil.hasData(mPendingTask)) {
            MvLog.info(this, "flush pending animations %s, tasks %s",
                mPendingAnimTask.size(), mPendingTask.size());
        }

        flushPendingTasks(mPendingAnimTask);
        flushPendingTasks(mPendingTask);
    }

    /**
     * Each pass runs a snapshot of the list, so entries appended during a pass do not disturb the
     * iteration and run on the next pass. There are at most five passes: leftOverCount goes 5, 4,
     * 3, 2, 1, and breaking after pass k leaves 5 - k.
     */
    private void flushPendingTasks(List<PendingRunnable> list) {
        int leftOverCount = 5;
        while (leftOverCount-- > 0) {
            List<PendingRunnable> temp = new ArrayList<>(list);
            for (PendingRunnable e: temp) {
                if (!e.isDone()) {
                    e.run();
                }
            }
            boolean allFinished = true;
            for (PendingRunnable e: list) {
                if (!e.isDone()) {
                    allFinished = false;
                    break;
                }
            }
            if (allFinished) {
                break;
            }
        }
        if (leftOverCount <= 0) {
            // here only log an error
            MvLog.error(this, "There may be logic error, which will cause endless looping");
        }
        // Entries are discarded here whether or not they have run.
        list.clear();
    }

    /**
     * Runnable with request type
     */
    private static abstract class PendingRunnable implements Runnable {

        /**
         * Set before runOnce is called, so an entry counts as done even if runOnce throws or pends
         * new work, and flushPendingTasks never runs it twice.
         */
        private boolean mIsDone;

        private final RequestType mRequestType;

        protected PendingRunnable(RequestType requestType) {
            mRequestType = requestType;
        }

        @Override
        public final void run() {
            mIsDone = true;

            runOnce();
        }

        public abstract void runOnce();

        public boolean isDone() {
            return mIsDone;
        }

        @Override
        public String toString() {
            return "PendingRunnable{"
                + "mIsDone=" + mIsDone
                + ", mRequestType=" + mRequestType
                + '}';
        }
    }

    /**
     * A single upgrade prompt waiting for level info. It is valid only while both the task id and
     * the award are set; clear resets those two fields but not times.
     */
    private static class PendingCheckPostAwardInfo {
        /**
         * Ten attempts; see the trace in showUpgradePrompt.
         */
        private static final int TIMES_THRESHOLD = 10;

        AwardTaskInfo awardTaskInfo;
        long taskId;
        int times;

        /**
         * Clear the pending task after the pending check is processed.
         */
        public void clear() {
            taskId = 0;
            awardTaskInfo = null;
        }

        public boolean isValid() {
            return taskId != 0 && awardTaskInfo != null;
        }

        public boolean tooManyPendingCheck() {
            return times >= TIMES_THRESHOLD;
        }

        @Override
        public String toString() {
            return "PendingCheckPostAwardInfo{" +
                    "awardTaskInfo=" + awardTaskInfo +
                    ", taskId=" + taskId +
                    ", times=" + times +
                    '}';
        }
    }

    /**
     * DO_NOTHING lets the upgrade animation's end fall back to the award prompt. SHOWN means the
     * upgrade dialog was shown, and REQUESTED_LEVEL_INFO defers it to onLevelList.
     */
    private enum ShowUpgradePromptResult {
        DO_NOTHING,
        SHOWN,
        REQUESTED_LEVEL_INFO
    }
}
