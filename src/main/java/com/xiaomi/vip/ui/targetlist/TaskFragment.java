/*
 * Shows the user's task list in a tab, with pull-to-refresh, swipe menus on rows and an empty view
 * for loading, no data or no network. Views are built lazily in loadTabData, which first renders
 * any cached tasks and then asks for fresh ones through sendRequestIfNeed. Responses go to the
 * post-action processor and then to the task logic controller, which calls back into this fragment
 * through the callback methods to refresh from cache, run end animations, block or unblock adapter
 * updates and finish refreshing. The list view, refresh frame, adapter and empty-view helper are
 * shared state, and isUISetup gates every method that touches them.
 */
package com.xiaomi.vip.ui.targetlist;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.Command;
import com.xiaomi.vip.model.PostTaskActionProcessor;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.AwardTaskInfo;
import com.xiaomi.vip.protocol.RequestParamUtil;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.UserTasks;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.TaskLogicController;
import com.xiaomi.vip.ui.tabs.BaseTabActivity;
import com.xiaomi.vip.ui.tabs.TabFragment;
import com.xiaomi.vip.ui.tasklist.TaskListAdapter;
import com.xiaomi.vip.ui.tasklist.TaskSwipeHelper;
import com.xiaomi.vip.ui.widget.SwipeListView;
import com.xiaomi.vip.ui.widget.SwipeMenu;
import com.xiaomi.vip.utils.ActivityProxyCreator;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.EmptyViewHelper;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.NetworkUtils;
import com.xiaomi.vip.utils.ShortcutUtils;
import com.xiaomi.vip.utils.TargetUtils;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.VipPullToRefreshHandler;
import com.xiaomi.vip.utils.VipUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;

/**
 * Acts as the task logic controller's callback, so the controller drives list animations and
 * refreshes through the overrides below.
 */
public class TaskFragment extends TabFragment implements TaskLogicController.TaskLogicCallback {

    private SwipeListView mListView;
    private TaskListAdapter mAdapter;
    private PtrClassicFrameLayout mPtrFrame;
    private View mEmptyView;
    private EmptyViewHelper mEmptyViewHelper;
    /**
     * Created eagerly, but only initialized in findAllViews; sendRequest checks isInitialized
     * before using it for bitmap loading.
     */
    private TaskLogicController mTaskLogicController = new TaskLogicController();
    /**
     * Reused for each outgoing request to pull the task id out of its parameters.
     */
    private RequestParamUtil mRequestParamUtil = new RequestParamUtil();
    private PostTaskActionProcessor mPostTaskActionProcessor = new PostTaskActionProcessor();
    /**
     * Its isSwiping state is what stops pull-to-refresh from starting while a row is being swiped.
     */
    private TaskSwipeHelper mSwipeHelper = new TaskSwipeHelper();

    @Override
    protected View createTabView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.task_fragment, container, false);
    }

    @Override
    protected void loadTabData() {
        // The helper is assigned only after findAllViews, so this block runs once and later tab
        // loads skip it; loadAllNeededData must follow the helper assignment, because initializeUI
        // returns early while isUISetup is false.
        if (!isUISetup()) {
            findAllViews();
            mEmptyViewHelper = new EmptyViewHelper(mEmptyView, false);
            mEmptyViewHelper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MvLog.info(this, "request tasks if possbile on empty view click");
                    requestDataIfPossible(true);
                }
            });
            mEmptyViewHelper.setEmptyDataStr(R.string.no_tasks_today);
            loadAllNeededData();

            mTaskLogicController.setOnAnimationEndListener(new TaskLogicController.OnAnimationEndListener() {

                @Override
                public void onAnimationEnd(List<AwardTaskInfo> nodes) {
                }

                @Override
                public void onAllAnimationsEnd() {
                    // Once every controller animation finishes, the user may be prompted to add a
                    // shortcut.
                    ShortcutUtils.promptUserAddShortcut(getActivity(), null);
                }
            });
            mTaskLogicController.setDialogCreateDelegate(new TaskLogicController.IPromptDialogCreateDelegate() {

                @Override
                public boolean delegateDialogCreate(Runnable createDlgTask) {
                    // The shortcut helper receives the controller's dialog-creation task, and its
                    // boolean result is returned to the controller unchanged.
                    return ShortcutUtils.promptUserAddShortcut(getActivity(), createDlgTask);
                }
            });
        }
    }

    @Override
    public void onData(RequestType type, VipResponse res, Object... requestParams) {
        MvLog.debug(this, "TaskFragment received result %s", type);
        // The post-action processor sees the response before the controller does; one of the ways
        // it can react is a tasks request, through the listener registered in loadAllNeededData.
        mPostTaskActionProcessor.processResponse(type, res, requestParams);
        mTaskLogicController.onResult(type, res, requestParams);
    }

    @Override
    public void onOtherEventData(Command cmd) {
        mTaskLogicController.onOtherEvent(cmd);
    }

    @Override
    public void notifyRefreshComplete() {
        mPtrFrame.refreshComplete();
    }

    @Override
    public void onDownloadNotify(long taskId, int progress) {
        if (mAdapter != null) {
            mAdapter.onDownloadNotify(taskId, progress);
        }
    }

    /**
     * Responses of non-task types are ignored, and a failed response only changes the screen for
     * CLASSIFIED_TASK; a failed request of any other task type leaves the current list as it is.
     */
    @Override
    public void updateTaskWithCache(RequestType type, boolean isSuc) {
        if (!isUISetup()) {
            return;
        }
        if (RequestType.isTaskType(type) || type == RequestType.CLASSIFIED_TASK) {
            // Only the list request itself ends the pull-to-refresh spinner here, so a finished
            // single-task action does not close a refresh that is still loading.
            if (type == RequestType.CLASSIFIED_TASK && mPtrFrame != null) {
                mPtrFrame.refreshComplete();
            }
            if (!isSuc) {
                if (type == RequestType.CLASSIFIED_TASK) {
                    // A failed list request while connected shows fail_reach_server; when there is
                    // no connection it shows no_network. Both use the NO_NETWORK empty reason.
                    mEmptyViewHelper.setNoNetworkStr(NetworkUtils.isNetworkConnected(getContext()) ?
                            R.string.fail_reach_server : R.string.no_network);
                    showEmptyView(EmptyViewHelper.EmptyReason.NO_NETWORK);
                }
            } else {
                showCacheTasks();
                MvLog.debug(this, "updateTaskWithCache for type %s", type);
            }
        }
    }

    /**
     * Re-renders the list from the tasks held in VipModel without sending a request; a null result
     * is logged as size 0 and then shows the empty view through updateTask.
     */
    private void showCacheTasks() {
        UserTasks tasks = getTasksList();
        MvLog.debug(this, "showCacheTasks : all user tasks %s", 
                (tasks == null ? 0 : ContainerUtil.getSize(tasks.getNormalTaskList())));
        updateTask(tasks);
    }

    @Override
    public void startEndAnimation(long taskId, boolean removeItem, Runnable onEndTask) {
        if (mAdapter != null) {
            mAdapter.startEndAnimation(taskId, removeItem, onEndTask);
        }
    }

    @Override
    public void startEndAnimation(long taskId) {
        if (mAdapter != null) {
            mAdapter.startEndAnimation(taskId);
        }
    }

    @Override
    public void blockUpdate() {
        if (mAdapter != null) {
            mAdapter.blockUpdate();
        }
    }

    @Override
    public void unBlockUpdate() {
        if (mAdapter != null) {
            mAdapter.unblockUpdate();
        }
    }

    @Override
    public void cancelLongPress() {
        if (mListView != null) {
            mListView.cancelLongPress();
        }
    }

    @Override
    public TaskInfo findTask(long taskId) {
        return VipModel.getTaskInfo(taskId);
    }

    @Override
    public boolean shouldDiscardAwardPopups(long taskId) {
        return TargetUtils.shouldDiscardAwardPopups((BaseTabActivity) getActivity(), 0);
    }

    @Override
    public void onLevelUpgraded(int fromLevel, int toLevel) {
        ((BaseActivity) getActivity()).setActionBarBgColor(fromLevel, toLevel);
    }

    @Override
    public void onNetworkEventData(NetworkEvent event) {
        requestDataIfPossible(false);
    }

    private void loadAllNeededData() {
        // Without a network the adapter is attached with no tasks loaded and the no-network view
        // is shown; nothing is requested until a network event, a pull or an empty-view click
        // calls requestDataIfPossible.
        if (!NetworkUtils.isNetworkConnected(getContext())) {
            mListView.setAdapter(mAdapter);
            mAdapter.active(true);
            showEmptyView(EmptyViewHelper.EmptyReason.NO_NETWORK);
        } else {
            UserTasks tasks = getTasksList();
            initializeUI(tasks);
        }
        // Registered whether or not a network was present at setup.
        mPostTaskActionProcessor.setOnSendTasksRequestListener(new PostTaskActionProcessor.OnSendTasksRequestListener() {
            @Override
            public void send() {
                requestDataIfPossible(true);
            }
        });
    }

    private void findAllViews() {
        mListView = (SwipeListView) findViewById(R.id.list);
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(TaskFragment.this);
        mPtrFrame.setPtrHandler(new VipPullToRefreshHandler(mListView) {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh is refused while a row swipe is in progress, so a downward swipe gesture
                // does not also trigger a reload.
                return !mSwipeHelper.isSwiping() && super.checkCanDoRefresh(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull always forces a request, even when the cached tasks would not need one.
                requestDataIfPossible(true);
            }
        });
        RequestType refreshStateRequestType = getTasksRequestType();
        // The controller gets the activity's animation container, so the activity layout must
        // contain R.id.animation_container.
        mTaskLogicController.initialize(ActivityProxyCreator.create((BaseActivity)getActivity()),
                getActivity().findViewById(R.id.animation_container), refreshStateRequestType);
        mTaskLogicController.setTaskLogicCallback(TaskFragment.this);
        mEmptyView = findViewById(R.id.empty);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts the list's header count, so the adapter receives a position in its own
                // data and not in the list view.
                mAdapter.onItemClicked(position - mListView.getHeaderViewsCount());
            }
        });
        mAdapter = new TaskListAdapter(getActivity(), mListView, TaskFragment.this, true);
        mSwipeHelper.initialize(getActivity(), mListView, mAdapter);
        // Paging is turned off when a swipe starts but is not turned back on when it ends; only
        // closing the menu or clicking one of its items turns it back on.
        mSwipeHelper.setOnSwipeListener(new SwipeListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
                // disable paging when swiping task item
                enablePaging(false);
                MvLog.debug(this, "onswipe start enable false");
            }

            @Override
            public void onSwipeEnd(int position) {
                MvLog.debug(this, "onswipe end enable true");
            }
        });
        mSwipeHelper.setOnMenuStateChangeListener(new SwipeListView.OnMenuStateChangeListener() {
            @Override
            public void onMenuOpen(int position) {
                enablePaging(false);
                MvLog.debug(this, "onswipe open enable false");
            }

            @Override
            public void onMenuClose(int position) {
                enablePaging(true);
                MvLog.debug(this, "onswipe close called, do nothing");
            }
        });
        mSwipeHelper.setOnMenuItemClickListener(new SwipeListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                enablePaging(true);
                MvLog.debug(this, "onMenuItemClick enable paging");
                // Returning false leaves the menu click to the swipe helper's own handling after
                // paging has been re-enabled.
                return false;
            }
        });
    }
    
    /**
     * Has no effect when the host activity is not a BaseTabActivity.
     */
    private void enablePaging(boolean enable) {
        Activity act = getActivity();
        if (act instanceof BaseTabActivity) {
            ((BaseTabActivity) act).enablePaging(enable);
        }
    }

    private RequestType getTasksRequestType() {
        return RequestType.CLASSIFIED_TASK;
    }

    private void initializeUI(UserTasks tasks) {
        if (!isUISetup()) {
            return;
        }

        // The adapter is filled before it is attached, so getCount below reflects the cached
        // tasks: a non-empty cache shows the list at once, and an empty one shows the loading view
        // while the request runs.
        mAdapter.updateUserTasks(tasks);
        mListView.setAdapter(mAdapter);
        mAdapter.active(true);

        if (mAdapter.getCount() != 0) {
            showDataView();
        } else {
            showEmptyView(EmptyViewHelper.EmptyReason.LOADING);
        }

        // Not forced, so a request is sent only when the cache is missing, empty or due for an
        // update according to willSend.
        sendRequestIfNeed(tasks, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isUISetup()) {
            mAdapter.active(true);
            // Pending controller work is flushed only after the adapter is active again.
            mTaskLogicController.flushAllPending();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isUISetup()) {
            mAdapter.active(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePtrFrameHandler(mPtrFrame);
    }

    private void showDataView() {
        UiUtils.showOrHide(mListView, true);
        UiUtils.showOrHide(mEmptyView, false);
    }

    private void showEmptyView(EmptyViewHelper.EmptyReason reason) {
        if (isUISetup()) {
            mEmptyViewHelper.showEmptyView(reason);
            UiUtils.showOrHide(mListView, false);
        }
    }

    /**
     * The empty-view helper is set last during setup, so it alone decides readiness; any mismatch
     * among the four views is only logged, for example list, frame and adapter set while the
     * helper is still null.
     */
    private boolean isUISetup() {
        boolean isHelperValid = mEmptyViewHelper != null;
        boolean isListViewValid = mListView != null;
        boolean isPtrValid = mPtrFrame != null;
        boolean isAdapterValid = (mAdapter != null);
        if (isHelperValid != isListViewValid || isListViewValid != isPtrValid
                || isPtrValid != isAdapterValid) {
            MvLog.error(this, "Unexpected occasion, %s %s %s %s", mEmptyViewHelper, mListView,
                    mPtrFrame, mAdapter);
        }
        return isHelperValid;
    }

    /**
     * When no request is needed, the cached tasks are shown and the spinner is stopped here,
     * because no response will come back to do it. When a request is sent, updateTaskWithCache
     * stops the spinner when the response arrives.
     */
    private void requestDataIfPossible(boolean forceUpdate) {
        if (isUISetup()) {
            if (NetworkUtils.isNetworkConnected(getContext())) {
                UserTasks tasks = getTasksList();
                if (!sendRequestIfNeed(tasks, forceUpdate)) {
                    updateTask(tasks);
                    mPtrFrame.refreshComplete();
                }
            } else {
                mPtrFrame.refreshComplete();
                showEmptyView(EmptyViewHelper.EmptyReason.NO_NETWORK);
            }
        }
    }

    /**
     * The adapter is unblocked before the request goes out, so that the coming response can redraw
     * the list even if an animation had blocked it. Returns whether a request was sent.
     */
    private boolean sendRequestIfNeed(UserTasks tasks, boolean forceUpdate) {
        boolean send = willSend(tasks, forceUpdate);
        if (send) {
            if (mAdapter != null) {
                mAdapter.unblockUpdate();
            }
            VipRequest req = VipRequest.buildRequest(getTasksRequestType()).setRef(this);
            sendRequest(req);
            MvLog.debug(this, "Request tasks' list");
        }
        return send;
    }

    private boolean willSend(UserTasks tasks, boolean forceUpdate) {
        // The null check comes before getNormalTaskList, so a missing cache never dereferences
        // null. Example: with forceUpdate false, a cache with 3 normal tasks and isNeedUpdate
        // false, every term is false and nothing is sent.
        return forceUpdate || tasks == null || isNeedUpdate()
                || ContainerUtil.isEmpty(tasks.getNormalTaskList());
    }

    private UserTasks getTasksList() {
        return VipModel.getUserTasks();
    }

    private boolean isNeedUpdate() {
        return VipUtils.isNeedUpdate(RequestType.CLASSIFIED_TASK);
    }

    private void updateTask(UserTasks tasks) {
        if (!isUISetup()) {
            return;
        }
        // A null cache, or one without normal tasks, shows NO_DATA when connected and NO_NETWORK
        // when offline.
        if (tasks != null && tasks.hasNormalTask()) {
            showDataView();
            if (mAdapter != null) {
                mAdapter.updateUserTasks(tasks);
            }
        } else {
            boolean hasNetwork = NetworkUtils.isNetworkConnected(getContext());
            showEmptyView(hasNetwork ? EmptyViewHelper.EmptyReason.NO_DATA : EmptyViewHelper.EmptyReason.NO_NETWORK);
        }
    }

    @Override
    public void sendRequest(VipRequest req) {
        //if need to load the share bitmap immediately
        req.setRef(this);
        // The share bitmap is loaded only for task-type requests other than TASK_GIVE_UP, and only
        // on an unmetered network while the fragment is alive and the controller is initialized.
        // Other requests skip this step but are still sent.
        if (!isDestroyed() && mTaskLogicController.isInitialized()
                && RequestType.isTaskType(req.getType())
                && req.getType() != RequestType.TASK_GIVE_UP
                && NetworkUtils.isUnMeteredNetwork(getContext())) {
            mRequestParamUtil.setData(req.getType(), req.getParams());
            long taskId = mRequestParamUtil.getTaskId();
            MvLog.info(this, "to load share bitmap for task %s", taskId);
            mTaskLogicController.loadShareBitmapIfNeed(taskId);
        }
        // Runs in every case, so bitmap loading never stops a request from being sent.
        super.sendRequest(req);
    }

    @Override
    public void onActivityResultResumed() {
        // Coming back from another activity redraws the list from cache without any network
        // request.
        showCacheTasks();
    }
}
