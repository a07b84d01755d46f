/*
 * Attaches a full-screen animation container to an activity's layout and wraps a
 * TaskLogicController that shows award prompts or animations for task request results. initialize
 * must run first: it finds or inflates the container, adds it to the first child of the content
 * view, then creates and initializes the controller. Most other methods do nothing, or only log,
 * until isInitialized is true. onResult filters request types through isCaredRequests, checks the
 * app state through BackgroundChecker, and forwards a result only when the top activity is the one
 * given to initialize. setOnShowAwardPopupsListener adapts an OnShowAwardPopupsListener into the
 * controller's callback.
 */
package com.xiaomi.vip.ui.posttaskaward;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.tests.AssertUtil;
import com.xiaomi.vip.ui.ActivityInterface;
import com.xiaomi.vip.ui.TaskLogicController;
import com.xiaomi.vip.utils.BackgroundChecker;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.VipActivityProxy;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

public class AwardPopupsController {
    private static final Object TAG = "AwardPopupsController";
    private View mAnimationView;
    private TaskLogicController mPromptOrAnimationController;
    private VipActivityProxy mActivity;

    /**
     * Set when no parent view is found or adding the container throws; once set, later initialize
     * calls skip creating the view and the controller.
     */
    private boolean mFailed;
    private OnLevelUpgradedListener mOnLevelUpgradedListener;

    public void initialize(VipActivityProxy activity) {
        initialize(activity, null);
    }

    /**
     * Returns at once if already initialized; refreshStateRequestType goes to the controller, and
     * isCaredRequests also accepts it, so it is null when the one-argument overload is used.
     */
    public void initialize(VipActivityProxy activity, RequestType refreshStateRequestType) {
        if (isInitialized()) {
            return;
        }

        mActivity = activity;

        // animation
        if (mAnimationView == null && !mFailed) {
            Activity nativeActivity = activity.getActivity();
            // A container already declared in the activity's layout under this id is reused, so
            // layouts that include it do not get a second copy.
            mAnimationView = activity.getActivity().findViewById(R.id.animation_container);
            if (mAnimationView == null) {
                MvLog.info(TAG, "%s to create animation view and insert it into layout", nativeActivity);
                mAnimationView = View.inflate(nativeActivity, R.layout.anim_container, null);
                AssertUtil.assertNotNull(mAnimationView, "animation container is null");

                // With no parent the method returns before the controller is created, so
                // isInitialized stays false and isInitFailed returns true.
                ViewGroup parentView = getParentView(nativeActivity);
                if (parentView == null) {
                    MvLog.error(TAG, "failed to get parent view to hold create animation view.");
                    mFailed = true;
                    return;
                }
                try {
                    ViewGroup.LayoutParams layoutParams = null;
                    // Layout params must be of the parent's own type; both kinds are sized to fill
                    // the parent in width and height.
                    if (parentView instanceof RelativeLayout) {
                        layoutParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                    } else if (parentView instanceof LinearLayout) {
                        layoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                    if (layoutParams != null) {
                        parentView.addView(mAnimationView, layoutParams);
                    } else {
                        MvLog.warn(TAG, "add animation into layout %s, which is neither a RelativeLayout nor a LinearLayout", parentView);
                        parentView.addView(mAnimationView);
                    }
                    MvLog.debug(TAG, "attach animation layout success %s %s %s", activity, parentView, mAnimationView);
                } catch (Exception e) {
                    mFailed = true;
                    MvLog.error(TAG, "failed to add view %s, %s, %s", activity, parentView, e);
                }
            } else {
                MvLog.info(TAG, "%s found animation view in layout", nativeActivity);
            }
            mPromptOrAnimationController = new TaskLogicController();
            mPromptOrAnimationController.initialize(activity, mAnimationView, refreshStateRequestType, false);
        }
    }

    public boolean isInitialized() {
        // All three must hold: a view, a controller, and the controller reporting itself
        // initialized.
        return mAnimationView != null && mPromptOrAnimationController != null && mPromptOrAnimationController.isInitialized();
    }

    public void setOnShowAwardPopupsListener(final OnShowAwardPopupsListener listener) {
        if (isInitialized()) {
            // A null listener makes shouldDiscardAwardPopups return true, so every popup is
            // discarded, and the other callbacks become no-ops; taskId is not passed on.
            mPromptOrAnimationController.setTaskLogicCallback(new TaskLogicController.TaskLogicHandler() {
                @Override
                public boolean shouldDiscardAwardPopups(long taskId) {
                    return listener == null || listener.shouldDiscardAwardPopups();
                }

                @Override
                public void notifyRefreshComplete() {
                    if (listener != null) {
                        listener.notifyRefreshComplete();
                    }
                }

                @Override
                public void updateTaskWithCache(RequestType taskType, boolean success) {
                    if (listener != null) {
                        listener.updateTaskWithCache(taskType, success);
                    }
                }

                @Override
                public void onLevelUpgraded(int fromLevel, int toLevel) {
                    if (listener != null) {
                        listener.onLevelUpgraded(fromLevel, toLevel);
                    }
                }
            });
        } else {
            MvLog.error(TAG, "Not initialized when set OnShowAwardPopupsListener");
        }
    }

    public boolean isInitFailed() {
        return mFailed;
    }

    public void onResult(final RequestType type, final VipResponse res, final Object... requestParams) {
        if (!isCaredRequests(type)) {
            return;
        }

        // A result is forwarded only when the app state is not CHANGING, the controller is
        // initialized, and the reported top activity is the same one this object was initialized
        // with, so popups appear only on the activity that holds the animation view.
        BackgroundChecker.checkBackground(new BackgroundChecker.OnCheckAppBackgroundListener() {
            @Override
            public void onAppState(BackgroundChecker.OnCheckAppBackgroundListener.AppState state, ActivityInterface topActivityIfExited) {
                if (state == BackgroundChecker.OnCheckAppBackgroundListener.AppState.CHANGING) {
                    MvLog.error(TAG, "app state is changing %s", mActivity);
                } else if (!isInitialized()) {
                    MvLog.error(TAG, "Not initialized, failed ? %s, %s", isInitFailed(), mActivity);
                } else if (BackgroundChecker.isSame(topActivityIfExited, mActivity.getActivity())
                        && isInitialized()) {
                    //check is initialized ? is activity alive ?
                    mPromptOrAnimationController.onResult(type, res, requestParams);
                }
            }
        });
    }

    /**
     * False before the controller exists or is initialized; otherwise a type is accepted if the
     * controller cares about it or it equals the refresh-state type given to initialize.
     */
    public boolean isCaredRequests(final RequestType type) {
        return mPromptOrAnimationController != null && mPromptOrAnimationController.isInitialized() &&
                (mPromptOrAnimationController.isCaredRequests(type) ||
                type == mPromptOrAnimationController.getRefreshStateRequestType());
    }

    /**
     * Static, so callers can test a type without any instance.
     */
    public static boolean isAwardPopupRelated(RequestType type) {
        return TaskLogicController.hasAwardTaskInfo(type);
    }

    private ViewGroup getParentView(Activity activity) {
        // first child of the content view, unwrapped once more if it is a pull-to-refresh layout
        View root = activity.findViewById(android.R.id.content);
        // Null when the content view has no ViewGroup as its first child, and then getParentView
        // returns null; for example content, then PtrClassicFrameLayout, then LinearLayout yields
        // the LinearLayout.
        ViewGroup container = getFirstChildIfCan(root);
        ViewGroup parentView;
        if (container == null) {
            parentView = null;
        } else if (container instanceof PtrClassicFrameLayout) {
            parentView = getFirstChildIfCan(container);
        } else {
            parentView = container;
        }
        return parentView;
    }

    /**
     * Returns the first child only when the argument is a ViewGroup with at least one child and
     * that child is itself a ViewGroup; every other case, a null argument included, gives null.
     */
    private ViewGroup getFirstChildIfCan(View PTRRoot) {
        View firstChild = null;
        if (PTRRoot instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) PTRRoot;
            if (viewGroup.getChildCount() != 0) {
                firstChild = viewGroup.getChildAt(0);
                if (firstChild instanceof ViewGroup) {
                    firstChild = (ViewGroup) firstChild;
                } else {
                    firstChild = null;
                }
            }
        }
        return (ViewGroup) firstChild;
    }

    /**
     * Asks the controller to run its pending work; before initialization this does nothing.
     */
    public void flushPendingActions() {
        if (isInitialized()) {
            mPromptOrAnimationController.flushAllPending();
        }
    }

    /**
     * Ignored when the controller is not initialized, so this and the two setters below must be
     * called after initialize.
     */
    public void setPromptDialogCreateDelegate(TaskLogicController.IPromptDialogCreateDelegate delegate) {
        if (mPromptOrAnimationController != null && mPromptOrAnimationController.isInitialized()) {
            mPromptOrAnimationController.setDialogCreateDelegate(delegate);
        }
    }

    public void setOnAnimationEndListener(TaskLogicController.OnAnimationEndListener onAnimationEndListener) {
        if (mPromptOrAnimationController != null && mPromptOrAnimationController.isInitialized()) {
            mPromptOrAnimationController.setOnAnimationEndListener(onAnimationEndListener);
        }
    }

    public void addOnPromptDialogLifeCycleListener(TaskLogicController.OnPromptDialogLifeCycleListener onPromptDialogLifeCycleListener) {
        if (mPromptOrAnimationController != null && mPromptOrAnimationController.isInitialized()) {
            mPromptOrAnimationController.addOnPromptDialogLifeCycleListener(onPromptDialogLifeCycleListener);
        }
    }

    public void setOnLevelUpgradedListener(OnLevelUpgradedListener onLevelUpgradedListener) {
        mOnLevelUpgradedListener = onLevelUpgradedListener;
    }

    /**
     * Each method receives what the adapter built in setOnShowAwardPopupsListener forwards, except
     * that shouldDiscardAwardPopups gets no task id.
     */
    public interface OnShowAwardPopupsListener {
        boolean shouldDiscardAwardPopups();
        void notifyRefreshComplete();
        void updateTaskWithCache(RequestType type, boolean success);
        void onLevelUpgraded(int fromLevel, int toLevel);
    }

    public interface OnLevelUpgradedListener {
        void onUpgraded(int fromLevel, int toLevel);
    }

}
