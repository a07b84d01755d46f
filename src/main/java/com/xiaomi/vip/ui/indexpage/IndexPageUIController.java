/*
 * Drives the index page's views for the activity. It splits the layout among top, body, bottom,
 * popup-menu and internal-action sub-controllers, and switches between the content view and one
 * shared empty view used for the offline, login and loading states. Results are routed by type, a
 * menu feeds both the bottom tools bar and the popup grid, and user info sets the top area and the
 * page background. The popup menu's items and expanded flag live here, and initialize must run
 * after the layout is set because it looks views up by id.
 */
package com.xiaomi.vip.ui.indexpage;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.xiaomi.vip.R;
import com.xiaomi.vip.RequestSender;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.Command;
import com.xiaomi.vip.model.TaskConstraint;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.IndexPageMessageInfo;
import com.xiaomi.vip.protocol.IndexPageUserInfo;
import com.xiaomi.vip.protocol.MenuInfo;
import com.xiaomi.vip.protocol.MenuItemInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.UserInfo;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.EmptyViewHelper;
import com.xiaomi.vip.utils.ImageUtils;
import com.xiaomi.vip.utils.IndexPageUtils;
import com.xiaomi.vip.utils.MenuUtils;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.VipUtils;

import java.util.List;

public class IndexPageUIController implements BodyViewController.OnRefreshListener,
        PopupMenuViewController.OnMenuItemClickListener {
    private BaseActivity mActivity;

    private TopViewController mTop = new TopViewController();
    private BodyViewController mBody = new BodyViewController();
    private BottomViewController mBottom = new BottomViewController();
    private PopupMenuViewController mPopupMenu = new PopupMenuViewController();
    private InternalActionController mInternal = new InternalActionController();

    private View mRoot;
    private View mContentView, mEmptyView;

    /**
     * Popup items from the last non-empty menu; isMenuItemsReady checks only whether these exist.
     */
    private MenuItemInfo[] mExpandedStateMenuItems;
    /**
     * Popup expanded state; starts false and is flipped by the expand/collapse button and by the
     * others menu item.
     */
    private boolean mIsExpanded;
    private SimpleImageLoader mImageLoader;

    private static int getBackground(int level) {
        return IndexPageUtils.getBackgroundDrawable(level);
    }

    /**
     * Checks through ext and ext.action in order, returning false if either is null.
     */
    private boolean isInternalExtension(MenuItemInfo menuItemInfo) {
        return menuItemInfo.ext != null && menuItemInfo.ext.action !=
                null && menuItemInfo.ext.action.isInternalAction();
    }

    /**
     * The starting background comes from cached levels: index-page user info first, then user info
     * if that gave 0 (missing or level 0). For example a cached index-page level of 0 with a user
     * info level of 3 uses level 3; with neither cached, level 0 is used.
     */
    public void initialize(BaseActivity activity) {
        mActivity = activity;
        mImageLoader = new SimpleImageLoader();

        mRoot = activity.findViewById(R.id.index_page_root);
        mContentView = activity.findViewById(R.id.index_page_content);
        mEmptyView = activity.findViewById(R.id.empty);

        IndexPageUserInfo indexPageUserInfo = VipModel.getIndexPageUserInfo();
        int level = 0;
        if (indexPageUserInfo != null) {
            level = indexPageUserInfo.level;
        }

        if (level == 0) {
            UserInfo userInfo = VipModel.getUserInfo();
            if (userInfo != null) {
                level = userInfo.level;
            }
        }

        final int drawableId = getBackground(level);
        ImageUtils.setFullscreenBackground(mRoot, mActivity, drawableId);

        mTop.initialize(activity);

        mBody.initialize(activity);
        // Requests from the body are sent through the hosting activity.
        mBody.setRequestSender(new RequestSender() {
            @Override
            public void sendRequest(VipRequest request) {
                MvLog.info(this, "send request %s", request);
                mActivity.sendRequest(request);
            }
        });
        mBody.setOnRefreshListener(this);

        // bottom tools menu
        mBottom.initialize(activity);

        mPopupMenu.initialize(activity);
        mPopupMenu.setColumnCount(4);
        mPopupMenu.setOnMenuItemClickListener(this);

        View expandCollapse = activity.findViewById(R.id.expand_collapse);
        // Until a non-empty popup list has been stored, a click only logs an error and leaves the
        // expanded state unchanged.
        expandCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMenuItemsReady()) {
                    MvLog.error(this, "menu items not ready");
                } else {
                    reversePopupMenuExpandedState();
                }
            }
        });

        mInternal.initialize(activity);
    }

    private void reversePopupMenuExpandedState() {
        reversePopupMenuExpandedStateFlag();
        refreshPopupMenuUI();
    }

    private void reversePopupMenuExpandedStateFlag() {
        mIsExpanded = !mIsExpanded;
    }

    private void refreshPopupMenuUI() {
        mPopupMenu.updateUI(mIsExpanded);
    }

    private void refreshPopupMenuData() {
        mPopupMenu.updateData(mExpandedStateMenuItems);
    }

    /**
     * An empty list returns early and leaves the previously stored items in place. Icons with http
     * URLs are passed to the image loader with no handler, so nothing is drawn here; expandUrl is
     * passed without that check.
     */
    private void prepareMenuItems(String expandUrl, MenuItemInfo[] menuItemInfos) {
        if (ContainerUtil.isEmpty(menuItemInfos)) {
            MvLog.error(this, "Empty menu items");
            return;
        }

        mExpandedStateMenuItems = menuItemInfos;

        /*
         * add loading images
         */
        for (MenuItemInfo e : menuItemInfos) {
            if (ContainerUtil.hasData(e.iconUrl) && VipUtils.isStartWithHttp(e.iconUrl)) {
                mImageLoader.load(e.iconUrl, null);
            }
        }

        mImageLoader.load(expandUrl, null);
    }

    private boolean isMenuItemsReady() {
        return ContainerUtil.hasData(mExpandedStateMenuItems);
    }

    public void updateBodyUI(List<IndexPageMessageInfo> messageInfos,
                             TaskConstraint taskConstraint) {
        showContentView();
        mBody.updateUI(messageInfos, taskConstraint);
    }

    public void updateToolsMenu(MenuItemInfo[] itemInfos) {
        showContentView();
        mBottom.updateUI(itemInfos);
    }

    /**
     * Data is pushed before the UI refresh so the grid redraws with the new items under the
     * current expanded state.
     */
    public void updatePopupMenu(String expandUrl, MenuItemInfo[] itemInfos) {
        showContentView();
        prepareMenuItems(expandUrl, itemInfos);

        refreshPopupMenuData();
        refreshPopupMenuUI();
    }

    /**
     * An http URL loads asynchronously and falls back to the level default if it fails. Any other
     * non-empty value is looked up as a drawable resource name. With no value, or a name that has
     * no resource, the level default is used. A null argument logs a stack trace and leaves the
     * views untouched.
     */
    public void updateUserInfo(IndexPageUserInfo indexPageUserInfo) {
        if (indexPageUserInfo == null) {
            MvLog.printThreadStacks("Null IndexPageUserInfo");
            return;
        }
        showContentView();
        mTop.updateUserInfo(indexPageUserInfo);

        String background = indexPageUserInfo.backgroundUrl;
        if (!ContainerUtil.isEmpty(background)) {
            if (VipUtils.isStartWithHttp(background)) {
                loadByHttp(indexPageUserInfo, background);
                return;
            } else {
                boolean success = loadLocal(indexPageUserInfo, background);
                if (success) {
                    return;
                }
            }
        }

        // no background or local failed, set default
        setBackgroundByLocal(indexPageUserInfo);
    }

    /**
     * Returns whether the background is settled: true when the named drawable was found and
     * applied, false when the lookup yields 0. On an exception the default is applied here and
     * true is returned, which keeps updateUserInfo from applying it a second time.
     */
    private boolean loadLocal(IndexPageUserInfo indexPageUserInfo, String background) {
        boolean success;
        try {
            int drawableId = ImageUtils.getDrawableIdentifier(mActivity, background);
            if (drawableId != 0) {
                ImageUtils.setFullscreenBackground(mRoot, mActivity, drawableId);
                success = true;
            } else {
                success = false;
            }
        } catch (Exception e) {
            MvLog.info(this, "Failed to get drawable ID %s for %s", background, e);
            // default background is already applied here
            success = true;
            setBackgroundByLocal(indexPageUserInfo);
        }
        return success;
    }

    /**
     * Returns at once; the bitmap is applied when the handler's onLoaded runs, and onFailed
     * restores the level-based default.
     */
    private void loadByHttp(final IndexPageUserInfo indexPageUserInfo, String background) {
        mImageLoader.load(null, background, new SimpleImageLoader.OnImageLoadedHandler() {
            @Override
            public void onLoaded(Object tag, Bitmap result) {
                mRoot.setBackground(ImageUtils.bitmapToDrawable(mActivity, result));
            }

            @Override
            public void onFailed(Object tag, int code) {
                setBackgroundByLocal(indexPageUserInfo);
            }
        });
    }

    /**
     * Uses ImageUtils.setBackground, not the fullscreen variant used by initialize and loadLocal.
     */
    private void setBackgroundByLocal(IndexPageUserInfo indexPageUserInfo) {
        final int drawResId = getBackground(indexPageUserInfo.level);
        ImageUtils.setBackground(mRoot, mActivity, drawResId);
    }

    /**
     * System notices go to the internal-action controller; every other type, including failed page
     * requests while online, goes to the body.
     */
    public void onResult(RequestType type, VipResponse res, Object... requestParams) {
        if (type == RequestType.SYS_NOTICE) {
            mInternal.onResult(type, res, requestParams);
        } else {
            mBody.onResult(type, res, requestParams);
        }
    }

    public void onOtherEvent(Command cmd) {
        mBody.onOtherEvent(cmd);
    }

    public void showEmptyView() {
        showEmptyView(false, false, R.drawable.icon_no_network, R.string.no_network);
    }

    public void showLoginView() {
        showEmptyView(true, false, R.drawable.default_photo, R.string.not_login_yet);
    }

    public void showLoadingView() {
        showEmptyView(false, true, R.drawable.loading, R.string.loading);
    }

    /**
     * Shared by the three public variants, which differ only in icon, text, loading flag and
     * whether a tap opens login. Any body refresh in progress is ended first, then the empty view
     * is shown and the content hidden. Only the login variant sets a click listener; a tap shows
     * the offline view if an account now exists, otherwise starts login, whose result
     * IndexPageActivity.onActivityResult handles.
     */
    private void showEmptyView(boolean loginView, boolean isLoading, int drawableId, int textId) {
        if (mBody != null) {
            mBody.notifyRefreshComplete();
        }
        if (mEmptyView != null) {
            mEmptyView.setBackgroundColor(mActivity.getResources().getColor(R.color.black_alpha_00));
            EmptyViewHelper.setEmptyView(mEmptyView, drawableId, textId, isLoading);
            mEmptyView.setVisibility(View.VISIBLE);
            if (mContentView != null) {
                mContentView.setVisibility(View.GONE);
            }
            if (loginView) {
                mEmptyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (VipUtils.hasAccount()) {
                            showEmptyView();
                        } else {
                            // 6 is the login request code
                            VipUtils.login(mActivity, 6);
                        }
                    }
                });
            }
        }
    }

    /**
     * The body, tools, popup and non-null user info updates all call this first, so arriving data
     * hides the empty, login or loading view.
     */
    public void showContentView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }

        if (mContentView != null) {
            mContentView.setVisibility(View.VISIBLE);
        }
    }


    public void release() {
        if (mBody != null) {
            mBody.release();
        }
    }

    /**
     * A null menu only logs; otherwise both the tools bar and the popup grid are updated, each
     * also switching to the content view.
     */
    public void updateMenus(MenuInfo menuInfo) {
        if (menuInfo == null) {
            MvLog.info(this, "update menus");
        } else {
            updateToolsMenu(menuInfo.tools);
            updatePopupMenu(menuInfo.expandIconUrl, menuInfo.popups);
        }
    }

    /**
     * On a body refresh the menu is reloaded from the cached model only if no popup items were
     * ever stored; the cached value may be null, which updateMenus accepts.
     */
    @Override
    public void onBodyRefresh() {
        if (!isMenuItemsReady()) {
            MenuInfo menuInfo = VipModel.getMenuInfo();
            updateMenus(menuInfo);
        }
    }

    /**
     * The item titled with the others string toggles the expanded state and still falls through to
     * the dispatch below. Any other item is ignored while collapsed. Dispatch goes to the
     * internal-action controller when the item's ext action reports itself internal, otherwise to
     * MenuUtils.
     */
    @Override
    public void onMenuItemClick(MenuItemInfo menuItemInfo) {
        if (TextUtils.equals(menuItemInfo.title, mActivity.getString(R.string.others))) {
            reversePopupMenuExpandedState();
        }else if (!mIsExpanded) {
            return;
        }


        if (isInternalExtension(menuItemInfo)) {
            mInternal.handleInternalAction(menuItemInfo);
        } else {
            MenuUtils.gotoByAction(mActivity, menuItemInfo);
        }
    }
}
