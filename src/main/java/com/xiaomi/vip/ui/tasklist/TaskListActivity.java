/*
 * Shows the tasks of one task group, whose id comes from the intent's "group" parameter and
 * persists across new intents that lack one. Cached group tasks from VipModel are shown first, and
 * a TASKS_OF_GROUP request is sent when forced, when the cache is missing or stale, or when it has
 * no normal tasks. Responses arrive in onResult, which passes them to PostTaskActionProcessor and
 * then to TaskLogicController; that controller calls back through the TaskLogicCallback methods to
 * animate, block or refresh the adapter. Pull-to-refresh, network events, activity results and the
 * post-action listener all go through requestDataIfPossible. When no request is needed, that
 * method redraws from the cache instead.
 */
package com.xiaomi.vip.ui.tasklist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.xiaomi.accountsdk.utils.EasyMap;
import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.Command;
import com.xiaomi.vip.model.PostTaskActionProcessor;
import com.xiaomi.vip.model.TaskModel;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.AwardTaskInfo;
import com.xiaomi.vip.protocol.GroupTaskListInfo;
import com.xiaomi.vip.protocol.RequestParamUtil;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.UserTasks;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.TaskLogicController;
import com.xiaomi.vip.ui.widget.SwipeListView;
import com.xiaomi.vip.utils.ActivityProxyCreator;
import com.xiaomi.vip.utils.BackgroundChecker;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.EmptyViewHelper;
import com.xiaomi.vip.utils.IntentParser;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.NetworkUtils;
import com.xiaomi.vip.utils.ShortcutUtils;
import com.xiaomi.vip.utils.StatisticsReporter;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.VipPullToRefreshHandler;
import com.xiaomi.vip.utils.VipUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;

/**
 * Acts as the TaskLogicController callback, so the controller drives list refreshes, end
 * animations and update blocking through the adapter held here.
 */
public class TaskListActivity extends BaseActivity implements TaskLogicController.TaskLogicCallback {
    public static final String SETTING_APPLICATION = "android.settings.MANAGE_APPLICATIONS_SETTINGS"; //$NON-NLS-1$
    private TaskLogicController mTaskLogicController = new TaskLogicController();
    private SwipeListView mListView;
    private TaskListAdapter mAdapter;
    private View mEmptyView;
    private EmptyViewHelper mEmptyViewHelper;
    /**
     * Zero means no group is known; the activity finishes if it is still zero after reading the
     * intent.
     */
    private long mCategoryId;
    private PtrClassicFrameLayout mPtrFrame;
    private VipPullToRefreshHandler mPtrHandler;
    private RequestParamUtil mRequestParamUtil = new RequestParamUtil();
    private PostTaskActionProcessor mPostTaskActionProcessor = new PostTaskActionProcessor();
    /**
     * Consulted by the pull-to-refresh handler so a refresh cannot start while an item is being
     * swiped.
     */
    private final TaskSwipeHelper mSwipeHelper = new TaskSwipeHelper();

    @Override
    public void onResult(RequestType type, VipResponse res, Object... requestParams) {
        // Results that arrive after destruction are dropped, because handling them would touch
        // views and the adapter of a dead screen.
        if (isActivityDestroyed()) return;

        MvLog.debug(this, "TaskListActivity received result %s", type);
        // The post-action processor sees each response before the controller does.
        mPostTaskActionProcessor.processResponse(type, res, requestParams);
        mTaskLogicController.onResult(type, res, requestParams);

        // A successful award changes task state, so a forced reload follows; passing null tasks is
        // harmless because forceUpdate already makes willSend true.
        if (RequestType.isAwardType(type) && res.isSuccess()) {
            sendRequestIfNeed(null, true);
        }
    }

    @Override
    public void onOtherEvent(Command cmd) {
        mTaskLogicController.onOtherEvent(cmd);
    }

    @Override
    public void notifyRefreshComplete() {
        mPtrHandler.notifyRefreshComplete(mPtrFrame);
    }

    @Override
    public void onDownloadNotify(long taskId, int percent) {
        if (mAdapter != null) mAdapter.onDownloadNotify(taskId, percent);
    }

    @Override
    public void updateTaskWithCache(RequestType type, boolean clearParams) {
        // Only a request that clears its params reloads the list from the cached group tasks;
        // otherwise nothing changes here.
        if (clearParams) {
            final UserTasks updatedTasks = VipModel.getGroupTasks(mCategoryId);

            if (updatedTasks != null) {
                updateTask((GroupTaskListInfo) updatedTasks);
            }
        }
    }

    @Override
    public void startEndAnimation(long taskId, boolean hasNext, Runnable taskAfterAnimEnd) {
        if (mAdapter != null) mAdapter.startEndAnimation(taskId, hasNext, taskAfterAnimEnd);
    }

    @Override
    public void startEndAnimation(long taskId) {
        if (mAdapter != null) mAdapter.startEndAnimation(taskId);
    }

    @Override
    public void blockUpdate() {
        if (mAdapter != null) mAdapter.blockUpdate();
    }

    @Override
    public void unBlockUpdate() {
        if (mAdapter != null) mAdapter.unblockUpdate();
    }

    @Override
    public void cancelLongPress() {
        if (mListView != null) mListView.cancelLongPress();
    }

    @Override
    public TaskInfo findTask(long taskId) {
        // Looks the task up in the cached group data rather than in the adapter.
        GroupTaskListInfo tasks = (GroupTaskListInfo) VipModel.getGroupTasks(mCategoryId);
        return (tasks == null) ? null : tasks.getTask(taskId);
    }

    @Override
    public boolean shouldDiscardAwardPopups(long taskId) {
        // Award popups are discarded whenever another activity is on top of the app, so they only
        // show while this screen is visible.
        boolean isCurrentActivityShown = BackgroundChecker.isSame(VipModel.getAppTopAct(), TaskListActivity.this);
        return !isCurrentActivityShown;
    }

    @Override
    public void onLevelUpgraded(int oldLevel, int newLevel) {
        setActionBarBgColor(oldLevel, newLevel);
    }

    @Override
    public void onNetworkEvent(NetworkEvent networkEvent) {
        // Not forced: a request goes out only if the cache is missing, stale or empty, otherwise
        // the cached tasks are redrawn.
        requestDataIfPossible(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_list_activity);

        // Must run before the EmptyViewHelper is built and before data loads, since it assigns
        // mEmptyView, mAdapter and the refresh handler.
        findAllViews();

        mEmptyViewHelper = new EmptyViewHelper(mEmptyView, false);
        mEmptyViewHelper.setEmptyDataStr(R.string.no_tasks_today);

        loadAllNeededData(getIntent(), true);
        // Once every award animation has finished, the user may be prompted to add a shortcut.
        mTaskLogicController.setOnAnimationEndListener(new TaskLogicController.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd(List<AwardTaskInfo> taskInfos) {
            }

            @Override
            public void onAllAnimationsEnd() {
                ShortcutUtils.promptUserAddShortcut(TaskListActivity.this, null);
            }
        });
        // Dialog creation is routed through the shortcut prompt, which receives the creation task
        // and returns whether it handled it.
        mTaskLogicController.setDialogCreateDelegate(new TaskLogicController.IPromptDialogCreateDelegate() {
            @Override
            public boolean delegateDialogCreate(Runnable createDlgTask) {
                return ShortcutUtils.promptUserAddShortcut(TaskListActivity.this, createDlgTask);
            }
        });

    }


    private void loadAllNeededData(Intent intent, boolean forceUpdate) {
        MvLog.info(this, "to find id from intent %s %s", intent.getExtras(), intent.getDataString());
        // A return of 0 means the intent carries no group, so the previously set id is kept; an
        // intent without one on first launch leaves it at 0.
        long tmp = IntentParser.getLongParam(intent, "group");
        if (tmp != 0) {
            mCategoryId = tmp;
            MvLog.info(this, "set category id %s", mCategoryId);
        }

        if (mCategoryId == 0) {
            MvLog.error(this, "Group id not set");
            finish();
            return;
        }

        TaskModel.setCurrentCategoryId(mCategoryId);

        // When offline, the page report, request and initializeUI are all skipped, so the list may
        // have no adapter until updateTask attaches one.
        if (!NetworkUtils.isNetworkConnected(this)) {
            showEmptyView(EmptyViewHelper.EmptyReason.NO_NETWORK);
            return;
        }

        final EasyMap<String, String> params = new EasyMap<String, String>().easyPut(
                "groupId", String.valueOf(mCategoryId));

        StatisticsReporter.sendPageReport(this, params, "TaskListActivityV2");

        GroupTaskListInfo categoryTasks = (GroupTaskListInfo) VipModel.getGroupTasks(mCategoryId);
        sendRequestIfNeed(categoryTasks, forceUpdate);
        // Expected task count from the caller; initializeUI compares it with the cached count.
        int taskCount = intent.getIntExtra("taskcount", 0);
        initializeUI(taskCount, categoryTasks);
        // Later sends triggered by the post-action processor go through requestDataIfPossible as
        // forced refreshes.
        mPostTaskActionProcessor.setOnSendTasksRequestListener(new PostTaskActionProcessor.OnSendTasksRequestListener() {
            @Override
            public void send() {
                requestDataIfPossible(true);
            }
        });
    }

    @Override
    public boolean haveCustomStatistic() {
        return true;
    }

    private void findAllViews() {
        mListView = (SwipeListView) findViewById(R.id.list);

        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrHandler = new VipPullToRefreshHandler(mListView) {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refusing the refresh while swiping keeps the pull gesture from competing with
                // the horizontal swipe.
                if (mSwipeHelper.isSwiping()) {
                    MvLog.debug(this, "swiping, cannot do refresh, disable refresh");
                    return false;
                } else {
                    return super.checkCanDoRefresh(frame, content, header);
                }
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A manual pull always forces a server request when online.
                requestDataIfPossible(true);
            }
        };
        mPtrFrame.setPtrHandler(mPtrHandler);

        final RequestType refreshStateRequestType = RequestType.TASKS_OF_GROUP;
        // The controller tracks refresh state for TASKS_OF_GROUP and runs animations inside the
        // animation container.
        mTaskLogicController.initialize(ActivityProxyCreator.create(this), findViewById(R.id.animation_container), refreshStateRequestType);
        mTaskLogicController.setTaskLogicCallback(this);

        mEmptyView = findViewById(R.id.empty);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include header views, so one header and a tap at position 3 give
                // adapter index 2.
                mAdapter.onItemClicked(position - mListView.getHeaderViewsCount());
            }
        });

        mAdapter = new TaskListAdapter(this, mListView, this, false);
        mSwipeHelper.initialize(this, mListView, mAdapter);
    }

    private void initializeUI(int taskCount, GroupTaskListInfo groupTaskListInfo) {
        // Defensive guard; findAllViews normally creates the adapter before this runs.
        if (mAdapter == null) {
            return;
        }

        if (groupTaskListInfo != null) {
            mAdapter.updateUserTasks(groupTaskListInfo);
            updateActionBarTitle(groupTaskListInfo.name);
        }

        mListView.setAdapter(mAdapter);
        // Marks the adapter active; onPause deactivates it and onResume reactivates it.
        mAdapter.active(true);

        if (mAdapter.getCount() > 0) {
            showDataView();
        } else {
            showEmptyView(EmptyViewHelper.EmptyReason.LOADING);
        }

        // Example: the cache holds 3 tasks but the intent says 5, so a forced request is sent. A
        // taskCount of 0 or an empty cache skips this check, and an empty cache already triggers a
        // request through willSend.
        if (mAdapter.getCount() > 0 && taskCount > 0 && mAdapter.getCount() != taskCount) {
            sendRequestIfNeed(groupTaskListInfo, true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Not forced, so a fresh cache is reused for the new intent.
        loadAllNeededData(intent, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mAdapter != null) {
            mAdapter.active(true);
            // Lets the controller run work it queued while the screen was inactive.
            mTaskLogicController.flushAllPending();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mAdapter != null) mAdapter.active(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the refresh frame's handler when the activity is destroyed.
        releasePtrFrameHandler(mPtrFrame);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MvLog.info(this, "clear current category on back press");
        // Undoes the TaskModel category set in loadAllNeededData when the user leaves with Back.
        TaskModel.clearCurrentCategoryId();
    }

    private void showDataView() {
        UiUtils.showOrHide(mListView, true);
        UiUtils.showOrHide(mEmptyView, false);
    }

    private void showEmptyView(EmptyViewHelper.EmptyReason reason) {
        mEmptyViewHelper.showEmptyView(reason);
        UiUtils.showOrHide(mListView, false);
    }

    private void requestDataIfPossible(boolean forceUpdate) {
        if (NetworkUtils.isNetworkConnected(this)) {
            GroupTaskListInfo tasks = (GroupTaskListInfo) VipModel.getGroupTasks(mCategoryId);
            // A false return means willSend declined, so the cache is current enough to display
            // directly and the pull indicator must be stopped here.
            if (!sendRequestIfNeed(tasks, forceUpdate)) {
                // no request sent, so refresh the list from the cached tasks
                updateTask(tasks);
                mPtrHandler.notifyRefreshComplete(mPtrFrame);
            }
        } else {
            MvLog.info(this, "No network, failed to send group tasks request");
            mPtrHandler.notifyRefreshComplete(mPtrFrame);
            // Offline: stop the pull indicator and replace the list with the no-network view.
            showEmptyView(EmptyViewHelper.EmptyReason.NO_NETWORK);
        }
    }

    private boolean sendRequestIfNeed(UserTasks tasks, boolean forceUpdate) {
        boolean build = willSend(tasks, forceUpdate);
        if (build) {
            // The request carries the group id as its parameter.
            VipRequest request = VipRequest.buildRequest(RequestType.TASKS_OF_GROUP).setParams(mCategoryId).setRef(this);
            sendRequest(request);
            MvLog.debug(this, "Request tasks of group %s", mCategoryId);
        }
        return build;
    }

    private boolean willSend(UserTasks tasks, boolean forceUpdate) {
        // The null check short-circuits before getNormalTaskList is called. Example: a nonzero id,
        // no force, a fresh cache and 4 normal tasks give false; the same cache with an empty
        // normal list gives true.
        return mCategoryId != 0 && (forceUpdate || tasks == null || isNeedUpdate() || ContainerUtil.isEmpty(tasks.getNormalTaskList()));
    }

    private boolean isNeedUpdate() {
        return VipUtils.isNeedUpdate(RequestType.TASKS_OF_GROUP, mCategoryId);
    }

    private void updateTask(GroupTaskListInfo categoryTasks) {
        // Group data without normal tasks counts as empty, even if the object exists.
        if (categoryTasks != null && categoryTasks.hasNormalTask()) {
            showDataView();
            if (mAdapter != null) mAdapter.updateUserTasks(categoryTasks);
            // Attaches the adapter when initializeUI never ran, as happens after an offline start.
            if (mAdapter != null && mListView.getAdapter() == null) mListView.setAdapter(mAdapter);
            updateActionBarTitle(categoryTasks.name);
        } else {
            boolean connected = NetworkUtils.isNetworkConnected(this);
            // The empty view distinguishes a server with no tasks from a missing connection.
            showEmptyView(connected ? EmptyViewHelper.EmptyReason.NO_DATA : EmptyViewHelper.EmptyReason.NO_NETWORK);
        }
    }

    private void updateActionBarTitle(String title) {
        // Null or empty names leave the current title in place.
        if (getActionBar() != null && ContainerUtil.hasData(title)) {
            getActionBar().setTitle(title);
        }
    }

    @Override
    public void sendRequest(VipRequest request) {
        request.setRef(this);
        // Share bitmaps are preloaded only for task requests other than giving up, once the
        // controller is initialized and the activity is alive, and only on an unmetered network.
        if (!isActivityDestroyed() && mTaskLogicController.isInitialized() && RequestType.isTaskType(request.getType()) && request.getType() != RequestType.TASK_GIVE_UP) {
            if (NetworkUtils.isUnMeteredNetwork(this)) {
                mRequestParamUtil.setData(request.getType(), request.getParams());
                // The task id is parsed from the request's type and params.
                long taskId = mRequestParamUtil.getTaskId();
                MvLog.info(this, "to load share bitmap for task %s", taskId);
                mTaskLogicController.loadShareBitmapIfNeed(taskId);
            }
        }
        // Every request is forwarded regardless of whether a bitmap preload was started.
        super.sendRequest(request);
    }

    public long getCategoryId() {
        return mCategoryId;
    }

    @Override
    public void onActivityResultResumed() {
        // Returning from another activity re-checks data without forcing a request.
        requestDataIfPossible(false);
    }
}
