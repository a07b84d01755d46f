/*
 * Drives the index page's message list and the pull-to-refresh frame around it. initialize must
 * run first: it finds the frame and the SwipeListView in the activity, then installs the refresh
 * handler, the row click listener and the swipe menus. updateUI creates the list adapter on its
 * first call and refreshes it on later calls. A pull calls refreshAll, which forces requests for
 * the message list and the user info; when the message list result comes back through onResult,
 * the list is rebuilt and the pull state is ended. The mIsSwiping flag is shared by the swipe
 * listeners and the refresh handler so that no pull starts while a row is swiped open.
 */
package com.xiaomi.vip.ui.indexpage;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.RequestSender;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.Command;
import com.xiaomi.vip.model.PtrInfo;
import com.xiaomi.vip.model.TaskConstraint;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.IndexPageMessageInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.widget.SwipeListView;
import com.xiaomi.vip.ui.widget.SwipeMenu;
import com.xiaomi.vip.ui.widget.SwipeMenuCreator;
import com.xiaomi.vip.ui.widget.SwipeMenuItem;
import com.xiaomi.vip.ui.widget.SwipeMenuView;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.PullToRefreshUtil;
import com.xiaomi.vip.utils.RequestHelper;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.UIConstants;
import com.xiaomi.vip.utils.VipPullToRefreshHandler;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;

/**
 * View controller for body view.
 */
@SuppressWarnings("UnusedDeclaration")
public class BodyViewController {
    /**
     * Throttles pulls: it is built with the small pull interval, and canPullToRefresh decides
     * whether a pull really sends requests.
     */
    private PtrInfo mPtrInfo;
    private SwipeListView mMessageListView;
    private MessageListAdapter mMessageListAdapter;
    /**
     * Set to true when a row swipe starts and back to false only when that row's menu closes;
     * while it is true, checkCanDoRefresh rejects pulls.
     */
    private boolean mIsSwiping;
    private BaseActivity mActivity;
    private RequestSender mRequestSender;
    // body 刷新后的回调监听
    private OnRefreshListener mOnRefreshListener;
    private PtrClassicFrameLayout mPtrFrame;

    public BodyViewController() {
    }

    public void initialize(BaseActivity activity) {
        mPtrInfo = new PtrInfo(UIConstants.PULL_TO_REFRESH_SMALL_INTERVAL);
        mActivity = activity;
        mPtrFrame = ((PtrClassicFrameLayout) activity.findViewById(R.id.index_page_root));
        mMessageListView = ((SwipeListView) activity.findViewById(R.id.message_list));
        // Ties the last-update-time text shown in the refresh header to this controller.
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setLastUpdateTimeTextColor(mActivity.getResources().getColor(R.color.white_alpha_50));
        mPtrFrame.setTitleTextColor(mActivity.getResources().getColor(R.color.white_alpha_80));
        mPtrFrame.setPtrHandler(new VipPullToRefreshHandler(mMessageListView) {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Both conditions must hold: no swipe in progress, and the base handler's own
                // check passing.
                return !mIsSwiping && super.checkCanDoRefresh(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // When the throttle allows it, the pull state is reset and marked waiting, then
                // the requests are sent, then the pull time is stored; a second pull inside the
                // interval takes the else branch.
                if (mPtrInfo.canPullToRefresh()) {
                    mPtrInfo.clear();
                    mPtrInfo.setWaiting();
                    refreshAll();
                    mPtrInfo.updatePullToRefreshTime();
                } else {
                    // No request is sent on this path, so the header must be closed here or it
                    // would stay in the refreshing state.
                    mPtrFrame.refreshComplete();
                }

            }
        });

        mMessageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Clicks can arrive before the first updateUI has created the adapter.
                if (mMessageListAdapter == null) {
                    MvLog.error(this, "mMessageListAdapter not set");
                    return;
                }

                Object entity = mMessageListAdapter.getItem(position);
                // The cast assumes every list item is a TaskMessageInfo; a null item, or one
                // without a task, is logged and ignored.
                TaskMessageInfo messageInfo = (TaskMessageInfo) entity;
                if (messageInfo == null || messageInfo.getTask() == null) {
                    MvLog.error(this, "Invalid TaskMessageInfo %s at pos %s", messageInfo, position);
                    return;
                }

                TaskUtils.startTaskDetailActivity(mActivity, messageInfo.getTask().id);
            }
        });
        // The swipe menus need mMessageListView, which was found above.
        initSwipeUI();
    }

    /**
     * Fills the list with new data. A missing request sender only logs a warning, and the adapter
     * receives null; a missing list view means initialize never ran, so this throws.
     */
    public void updateUI(List<IndexPageMessageInfo> taskInfos, TaskConstraint taskConstraint) {
        if (mRequestSender == null) {
            MvLog.warn(this, "Request sender not set yet.");
        }
        if (mMessageListView == null) {
            throw new IllegalStateException("message list view not set");
        }
        // On the first call the adapter is filled before it is attached; later calls reuse it and
        // notify it instead.
        if (mMessageListAdapter == null) {
            mMessageListAdapter = new MessageListAdapter(mActivity, mMessageListView);
            mMessageListAdapter.setRequestSender(mRequestSender);
            mMessageListAdapter.updateMessageItems(taskInfos, taskConstraint);
            mMessageListView.setAdapter(mMessageListAdapter);
        } else {
            mMessageListAdapter.setRequestSender(mRequestSender);
            mMessageListAdapter.updateMessageItems(taskInfos, taskConstraint);
            mMessageListAdapter.notifyDataSetChanged();
        }

        // The listener runs only after the list data is in place.
        if (null != mOnRefreshListener) {
            mOnRefreshListener.onBodyRefresh();
        }

    }

    public interface OnRefreshListener {
        /**
         * 在本地处理数据后刷新body后，回调此函数
         */
        void onBodyRefresh();
    }

    private void initSwipeUI() {
        mMessageListView.setMenuCreator(new SwipeMenuCreator() {

            @Override
            public void create(int position, SwipeMenu menu) {
                SwipeMenuItem menuItem = new SwipeMenuItem(mActivity);
                updateMenuItemUI(position, menuItem);
                menu.addMenuItem(menuItem);
            }

            @Override
            public void updateMenuUI(int position, SwipeMenuView swipeMenuView) {
                // Only the first menu item is updated, and only when the menu exists and holds
                // items.
                if (swipeMenuView.getMenu() != null && ContainerUtil.hasData(swipeMenuView.getMenu().getMenuItems())) {
                    updateMenuItemUI(position, swipeMenuView.getMenu().getMenuItem(0));
                }
            }

            // The background always uses the gray task button color; the title is the drag hint
            // for a DynamicMessageInfo and a fixed string resource otherwise. The background is
            // replaced only when the old one is not a ColorDrawable of that same color, and the
            // title only when it is empty or differs. The method returns true if either one
            // changed. Width, title size and title color are set on every call.
            private boolean updateMenuItemUI(int position, SwipeMenuItem menuItem) {
                int color = TaskUtils.getTaskButtonColor().grayColor;
                Object entity = mMessageListAdapter.getItem(position);
                String title;
                if (entity instanceof DynamicMessageInfo) {
                    title = ((DynamicMessageInfo) entity).getDragHint();
                } else {
                    title = mActivity.getString(R.string.hello);
                }

                boolean bgClrChanged = false;
                Drawable old = menuItem.getBackground();
                if (old == null || !(old instanceof ColorDrawable) || ((ColorDrawable) old).getColor() != color) {
                    bgClrChanged = true;
                    menuItem.setBackground(new ColorDrawable(color));
                }
                menuItem.setWidth(mActivity.getResources().getDimensionPixelSize(R.dimen.swipe_width));
                boolean titleChanged = false;
                if (ContainerUtil.isEmpty(menuItem.getTitle()) || !TextUtils.equals(menuItem.getTitle(), title)) {
                    titleChanged = true;
                    menuItem.setTitle(title);
                }
                menuItem.setTitleSize(mActivity.getResources().getDimensionPixelOffset(R.dimen.big_level_text_size));
                menuItem.setTitleColor(mActivity.getResources().getColor(R.color.white));
                return bgClrChanged || titleChanged;
            }
        });

        mMessageListView.setOnSwipeListener(new SwipeListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
                // Blocks pull-to-refresh from now until onMenuClose.
                mIsSwiping = true;
            }

            @Override
            public void onSwipeEnd(int position) {

            }
        });

        mMessageListView.setOnMenuStateChangeListener(new SwipeListView.OnMenuStateChangeListener() {
            @Override
            public void onMenuOpen(int position) {

            }

            @Override
            public void onMenuClose(int position) {
                // The only place the flag is cleared, which lets pulls happen again.
                mIsSwiping = false;
            }
        });
    }


    /**
     * Forces requests for the message list and the user info, then calls onBodyRefresh at once,
     * before any result has arrived. The listener fires again later, when onResult reaches
     * updateUI.
     */
    private void refreshAll() {
        RequestHelper.sendNoArgRequestForce(mActivity, RequestType.INDEX_PAGE_MESSAGE_LIST,
                RequestType.INDEX_PAGE_USER_INFO);
        if (null != mOnRefreshListener) {
            mOnRefreshListener.onBodyRefresh();
        }
    }

    /**
     * Only INDEX_PAGE_MESSAGE_LIST is handled; other types are ignored. The task constraint is
     * built from the user info currently held in VipModel. The pull state ends only after the list
     * has been rebuilt.
     */
    public void onResult(RequestType type, VipResponse res, Object... requestParams) {
        if (type == RequestType.INDEX_PAGE_MESSAGE_LIST) {
            List<IndexPageMessageInfo> msgList = (List<IndexPageMessageInfo>) res.value;
            updateUI(msgList, TaskUtils.getMessageTaskConstraint(VipModel.getIndexPageUserInfo(), VipModel.getUserInfo
                    ()));
            notifyRefreshComplete();
        }
    }

    public void onOtherEvent(Command cmd) {
    }


    public void setRequestSender(RequestSender requestSender) {
        mRequestSender = requestSender;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    /**
     * 下拉刷新完毕，结束下拉刷新状态
     */
    public void notifyRefreshComplete() {
        // The guard covers calls made before initialize has found the frame.
        if (mPtrFrame != null) {
            mPtrFrame.refreshComplete();
        }

    }

    /**
     * Forwards the request to the sender; with no sender set, the request is logged and dropped.
     */
    public void sendRequest(VipRequest request) {
        if (mRequestSender != null) {
            mRequestSender.sendRequest(request);
        } else {
            MvLog.error(this, "request sender not set, request %s discarded.", request);
        }
    }

    /**
     * Hands the pull-to-refresh frame to the shared helper that frees its resources when the page
     * is destroyed.
     */
    public void release() {
        PullToRefreshUtil.releaseResourceOnDestroy(mPtrFrame);
    }
}
