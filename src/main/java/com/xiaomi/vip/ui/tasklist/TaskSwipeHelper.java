/*
 * Wires a SwipeListView so each task row gets one swipe-menu item that can send a give-up request
 * for that row's task through the adapter. The listeners installed by initialize forward swipe,
 * menu-state and menu-click events to optional outer listeners, and they keep a swiping flag that
 * isSwiping reports. The menu item's color and caption are recomputed from the adapter's current
 * task both when a menu is created and when it is refreshed. Outer listeners are read when each
 * event fires, so they may be set before or after initialize.
 */
package com.xiaomi.vip.ui.tasklist;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.xiaomi.vip.R;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.ui.widget.SwipeListView;
import com.xiaomi.vip.ui.widget.SwipeMenu;
import com.xiaomi.vip.ui.widget.SwipeMenuCreator;
import com.xiaomi.vip.ui.widget.SwipeMenuItem;
import com.xiaomi.vip.ui.widget.SwipeMenuView;
import com.xiaomi.vip.utils.ClickFrequencyChecker;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.UIConstants;

public class TaskSwipeHelper {

    /**
     * Throttles give-up clicks. A click judged too frequent sends no request, but it still reaches
     * the outer listener and still clears the swiping flag.
     */
    private final ClickFrequencyChecker mClickFrequencyChecker = new ClickFrequencyChecker(UIConstants.CLICK_MIN_INTERVAL);

    /**
     * Set when a swipe starts and cleared only on menu close or menu-item click. Swipe end alone
     * leaves it true while the menu stays open.
     */
    private boolean mIsSwiping;  // 主要是给外面用

    private SwipeListView.OnSwipeListener mOnSwipeListener;

    private SwipeListView.OnMenuStateChangeListener mOnMenuStateChangeListener;

    private SwipeListView.OnMenuItemClickListener mOnMenuItemClickListener;

    /**
     * Must run once before the list delivers events. The activity and adapter are captured by the
     * anonymous listeners and menu creator, which use them on every later callback.
     */
    public void initialize(final Activity activity, SwipeListView swipeListView, final TaskListAdapter adapter) {
        swipeListView.setOnSwipeListener(new SwipeListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
                mIsSwiping = true;
                if (mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeStart(position);
                }
            }
            @Override
            public void onSwipeEnd(int position) {
                if (mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeEnd(position);
                }
            }
        });

        swipeListView.setOnMenuStateChangeListener(new SwipeListView.OnMenuStateChangeListener() {
            @Override
            public void onMenuOpen(int position) {
                if (mOnMenuStateChangeListener != null) {
                    mOnMenuStateChangeListener.onMenuOpen(position);
                }
            }
            @Override
            public void onMenuClose(int position) {
                // The flag is cleared here rather than in onSwipeEnd, so a swipe that leaves the
                // menu open still counts as swiping.
                mIsSwiping = false;
                if (mOnMenuStateChangeListener != null) {
                    mOnMenuStateChangeListener.onMenuClose(position);
                }
            }
        });
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(int position, SwipeMenu menu) {
                SwipeMenuItem item = new SwipeMenuItem(activity);
                setMenuUI(position, item, adapter, activity);
                menu.addMenuItem(item);
            }

            @Override
            public void updateMenuUI(int pos, SwipeMenuView menuView) {
                // getMenuItem(0) below needs at least one item, so a menu view without items is
                // logged and left unchanged.
                if (ContainerUtil.isEmpty(menuView.getMenu().getMenuItems())) {
                    MvLog.debug(this, "no items when updateMenuUI %s", pos);
                    return;
                }
                // The view is redrawn only when setMenuUI reports a new background or caption. A
                // recycled row whose task changed give-up eligibility is repainted, and an
                // unchanged row is not.
                if (setMenuUI(pos, menuView.getMenu().getMenuItem(0), adapter, activity)) {
                    menuView.updateUI();
                }
            }
        };
        swipeListView.setMenuCreator(creator);
        swipeListView.setSwipeDirection(-1);
        swipeListView.setOnMenuItemClickListener(new SwipeListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int pos, SwipeMenu menu, int index) {
                // Eligibility is rechecked against the adapter's current item at click time. The
                // frequency checker is consulted only when give-up is allowed, because &&
                // short-circuits.
                if (isGiveUp(pos, adapter) && !mClickFrequencyChecker.isTooFrequent()) {
                    TaskInfo taskInfo = getTaskInfo(pos, adapter);
                    // getTaskInfo is null for any row that is not a CommonTaskItemInfo, which also
                    // covers an item that changed between the two lookups.
                    if (null != taskInfo) {
                        adapter.sendRequest(VipRequest.buildRequest(RequestType.TASK_GIVE_UP).setParams(taskInfo.id));
                    }
                }
                if (mOnMenuItemClickListener != null) {
                    mOnMenuItemClickListener.onMenuItemClick(pos, menu, index);
                }
                mIsSwiping = false;
                return false;
            }
        });
    }

    /**
     * Applies the color, caption and sizing for the row's give-up eligibility and returns true
     * only if the background color or title text differed. Width, title size and title color are
     * reassigned on every call but never count as a change. For example, an item with a grayColor
     * ColorDrawable whose task can now be given up gets a new giveUpColor drawable and returns
     * true.
     */
    private boolean setMenuUI(int position, SwipeMenuItem swipeMenuItem, TaskListAdapter adapter, Activity activity) {
        boolean canGiveUp = isGiveUp(position, adapter);
        int color = canGiveUp ? TaskUtils.getTaskButtonColor().giveUpColor : TaskUtils.getTaskButtonColor().grayColor;
        int caption = canGiveUp ? R.string.giveup : R.string.hello;
        // Background
        boolean changed = false;
        Drawable old = swipeMenuItem.getBackground();
        // A background that is not a ColorDrawable cannot be compared by color, so it is always
        // replaced and counted as changed.
        if (null == old || !(old instanceof ColorDrawable) || ((ColorDrawable)old).getColor() != color) {
            changed = true;
            swipeMenuItem.setBackground(new ColorDrawable(color));
        }
        swipeMenuItem.setWidth(activity.getResources().getDimensionPixelSize(R.dimen.swipe_width));
        // Caption
        if (ContainerUtil.isEmpty(swipeMenuItem.getTitle()) || !TextUtils.equals(swipeMenuItem.getTitle(), activity.getString(caption))) {
            changed = true;
            swipeMenuItem.setTitle(caption);
        }
        swipeMenuItem.setTitleSize(activity.getResources().getDimensionPixelOffset(R.dimen.big_level_text_size));
        swipeMenuItem.setTitleColor(activity.getResources().getColor(R.color.white));
        return changed;
    }

    private boolean isGiveUp(int position, TaskListAdapter adapter) {
        TaskInfo taskInfo = getTaskInfo(position, adapter);
        return taskInfo != null && TaskUtils.canGiveUp(taskInfo);
    }

    /**
     * Returns null for any adapter item that is not a CommonTaskItemInfo, so isGiveUp treats such
     * rows as not eligible.
     */
    private TaskInfo getTaskInfo(int position, TaskListAdapter adapter) {
        Object it = adapter.getItem(position);
        return it instanceof CommonTaskItemInfo ? ((CommonTaskItemInfo)it).task : null;
    }

    public boolean isSwiping() {
        return mIsSwiping;
    }

    public void setOnSwipeListener(SwipeListView.OnSwipeListener onSwipeListener) {
        mOnSwipeListener = onSwipeListener;
    }

    public void setOnMenuStateChangeListener(SwipeListView.OnMenuStateChangeListener onMenuStateChangeListener) {
        mOnMenuStateChangeListener = onMenuStateChangeListener;
    }

    public void setOnMenuItemClickListener(SwipeListView.OnMenuItemClickListener onMenuItemClickListener) {
        mOnMenuItemClickListener = onMenuItemClickListener;
    }
}
