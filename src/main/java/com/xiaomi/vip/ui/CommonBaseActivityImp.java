/*
 * Shared activity behaviour that host activities delegate to, built from the host's own callback
 * interfaces and wiring a ModelDelegate and an ActivityDelegate around them. onCreate may redirect
 * to the index page when there is no account; otherwise it registers a finish broadcast receiver,
 * sets up the action bar and starts both delegates. Request results pass through onHandleResult,
 * which optionally feeds an award popup controller before forwarding to the host's listener. The
 * host must call onCreate first and then mirror its resume, pause, stop and destroy calls, since
 * the receiver and delegates are set up and torn down in that order.
 */
package com.xiaomi.vip.ui;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.xiaomi.vip.ActivityDelegate;
import com.xiaomi.vip.ModelCallback;
import com.xiaomi.vip.ModelDelegate;
import com.xiaomi.vip.ModelResultListener;
import com.xiaomi.vip.R;
import com.xiaomi.vip.RequestSender;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.Command;
import com.xiaomi.vip.model.SettingsModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.AwardTaskInfo;
import com.xiaomi.vip.protocol.RequestParamUtil;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.SettingsInfo;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.ui.posttaskaward.AwardPopupsController;
import com.xiaomi.vip.utils.BaseActivityProxy;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.IndexPageUtils;
import com.xiaomi.vip.utils.IntentParser;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.PermissionUtils;
import com.xiaomi.vip.utils.PicassoWrapper;
import com.xiaomi.vip.utils.PullToRefreshUtil;
import com.xiaomi.vip.utils.ShortcutUtils;
import com.xiaomi.vip.utils.VipActivityProxy;
import com.xiaomi.vip.utils.VipUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.List;
import java.util.concurrent.TimeUnit;

import miui.app.ActionBar;
import miui.app.Activity;

public class CommonBaseActivityImp implements ModelCallback, ModelResultListener {
    /**
     * Any instance that registered its receiver in onCreate finishes its activity when a broadcast
     * with this action arrives.
     */
    final static public String ACTION_FINISH_ME = "finishme";
    /**
     * Request code for the storage permission prompt, matched in onRequestPermissionsResult.
     */
    final static private int REQUEST_STORAGE_PERMISSION = 2016;
    private BroadcastReceiver mFinishMe = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mActivityInterface.finish();
        }
    };
    private String mActionOnBackPress;
    private boolean mFirstRun = true; // flag for whether this activity is running for the first time.
    final private ActivityInterface mActivityInterface;

    final private ActivityInterfaceEx mActivityInterfaceEx;
    final private ActionbarCustomizer mActionbarCustomizer;
    final private AwardPopupsCallback mAwardPopupsCallback;
    final private ModelResultListener mModelResultListener;
    private AwardPopupsController mPostAwardController;
    private final RequestSender mRequestSender;
    private final ModelCallback mModelCallback;
    final private ModelDelegate mModelDelegate;
    private final ActivityDelegate mActivityDelegate;
    private final boolean mDoNotInvokeLogin;
    /**
     * Elapsed-realtime millis of the last storage permission prompt; because it starts at 0, the
     * five-minute throttle for the first prompt is measured from boot.
     */
    private long mTestPermissionTime;
    private SettingsInfo mSettingsInfo;
    private final SettingsModel mSettingsModel = new SettingsModel();
    /**
     * After the first load or save the model is uninitialised, so getSettingsInfo keeps the loaded
     * value and stays null until it arrives.
     */
    private SettingsModel.OnSettingsListener mOnSettingsListener = new SettingsModel.OnSettingsListener() {
        @Override
        public void onLoaded(SettingsInfo settings) {
            mSettingsInfo = settings;
            mSettingsModel.unInitialize();
        }

        @Override
        public void onSaved(SettingsInfo justSaved) {
            mSettingsModel.unInitialize();
        }
    };

    CommonBaseActivityImp(ActivityInterface activityInterface,
                          ActivityInterfaceEx activityInterfaceEx,
                          ActionbarCustomizer actionbarCustomizer,
                          AwardPopupsCallback awardPopupsCallback,
                          RequestSender requestSender,
                          ModelCallback modelCallback,
                          ModelResultListener modelResultListener) {
        // Defaults doNotInvokeLogin to false, so onCreate may send a user without an account to
        // the index page.
        this(activityInterface, activityInterfaceEx, actionbarCustomizer, awardPopupsCallback, requestSender, modelCallback, modelResultListener, false);
    }

    CommonBaseActivityImp(ActivityInterface activityInterface,
                          ActivityInterfaceEx activityInterfaceEx,
                          ActionbarCustomizer actionbarCustomizer,
                          AwardPopupsCallback awardPopupsCallback,
                          RequestSender requestSender,
                          ModelCallback modelCallback,
                          ModelResultListener modelResultListener,
                          boolean doNotInvokeLogin) {
        mActivityInterface = activityInterface;
        mActivityInterfaceEx = activityInterfaceEx;
        mActionbarCustomizer = actionbarCustomizer;
        mAwardPopupsCallback = awardPopupsCallback;
        mModelResultListener = modelResultListener;
        mRequestSender = requestSender;
        mModelCallback = modelCallback;
        // This object is passed as the model's callback and result listener, so model results
        // reach this class's handlers before the host's listener.
        mModelDelegate = new ModelDelegate(activityInterface, this, this);
        mActivityDelegate = new ActivityDelegate(activityInterface);
        mDoNotInvokeLogin = doNotInvokeLogin;
    }

    public void onCreate(Bundle savedInstanceState) {
        mSettingsModel.initialize();
        mSettingsModel.setOnSettingsListener(mOnSettingsListener);
        // Evaluation short-circuits: the index-page check runs only when login redirection is
        // allowed and this is not the index page. When that check returns true, the whole setup
        // below is skipped and no receiver is registered.
        if (mDoNotInvokeLogin || isIndexPageItself() || !IndexPageUtils.showIndexPageIfNoAccount(getSystemActivity())) {
            getSystemActivity().registerReceiver(mFinishMe, new IntentFilter(ACTION_FINISH_ME));
            mActionOnBackPress = IntentParser.getStringParam(mActivityInterface.getIntent(), "ActivityOnBack");
            // Only miui activities expose a miui ActionBar, so other hosts skip customisation and
            // title setup.
            ActionBar actionBar = mActivityInterface instanceof Activity ?
                    ((Activity) mActivityInterface).getActionBar() : null;
            if (actionBar != null) {
                mActionbarCustomizer.customDefaultActionBar(actionBar);
                // Default title setup runs before the host's own hook, so the host's title
                // handling has the last word.
                initActionBarTitle();
                mActionbarCustomizer.initActionBarTitle();
            }
            updateActionBarBgColor();

            mModelDelegate.onCreate(savedInstanceState);

            mActivityDelegate.onCreate(savedInstanceState);

            MvLog.info(this, "onCreate, action on back press %s, instance %s", mActionOnBackPress, this);
        }
    }

    private Activity getMiuiActivity() {
        return getSystemActivity() instanceof Activity ?
                (Activity) getSystemActivity() : null;
    }

    private android.app.Activity getSystemActivity() {
        return mActivityInterface.getActivity();
    }

    @Override
    public boolean haveCustomStatistic() {
        return mModelCallback.haveCustomStatistic();
    }

    String getStatisNameParam() {
        return mModelDelegate.getStatisNameParam();
    }

    void onNewIntent(Intent intent) {
        MvLog.info(this, "onNewIntent %s %s", intent.getDataString(), intent.getExtras());
    }

    void updateActionBarBgColor() {
        // Animates from the level-1 colour to the current user's level colour; a level-1 user gets
        // a static background because both colours match.
        int userLevel = VipUtils.getUserLevel();
        setActionBarBgColor(DEFAULT_LEVEL, userLevel);
    }

    void initActionBarTitle() {
        // A title passed in the intent wins; otherwise the activity's own title is used, and an
        // empty result leaves the bar untouched.
        String title = mActivityInterface.getIntent().getStringExtra("ActionBarTitle");
        if (ContainerUtil.isEmpty(title)) {
            Activity activity = getMiuiActivity();
            if (activity != null) {
                title = activity.getTitle().toString();
            }

        }
        if (ContainerUtil.hasData(title)) {
            setActionBarTitle(title);
        }
    }

    void setActionBarBgColor(final int from, final int to) {
        Activity activity = getMiuiActivity();
        if (activity == null) {
            return;
        }
        final ActionBar actionBar = activity.getActionBar();
        int fromValue = VipUtils.getTabColorValue(activity, from);
        final int toValue = VipUtils.getTabColorValue(activity, to);
        // Equal colours skip the animation and set the background once; onGradient is not called
        // in this case.
        if (fromValue == toValue) {
            // Don't bother
            if (actionBar != null) {
                ColorDrawable newDrawable = new ColorDrawable(toValue);
                actionBar.setBackgroundDrawable(newDrawable);
            }
            return;
        }
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(fromValue, toValue);
        // ArgbEvaluator blends each colour channel separately, whereas a plain int evaluator would
        // interpolate the packed integer and pass through unrelated colours.
        valueAnimator.setEvaluator(new ArgbEvaluator());
        valueAnimator.setDuration(800);
        valueAnimator.setInterpolator(new LinearInterpolator());
        // Each frame of the 800 ms linear animation sets a new background and reports the colour
        // to the host through onGradient.
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                ColorDrawable newDrawable = new ColorDrawable(value);
                if (actionBar != null) {
                    actionBar.setBackgroundDrawable(newDrawable);
                }
                mActionbarCustomizer.onGradient(value);
            }
        });
        valueAnimator.start();
    }

    void setActionBarTitle(CharSequence title) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Without a custom view the standard title is used; with one, only a TextView with id
            // action_bar_title receives the text.
            if (actionBar.getCustomView() == null) {
                actionBar.setTitle(title);
            } else {
                View customTitle = actionBar.getCustomView().findViewById(R.id.action_bar_title);
                if (customTitle != null && customTitle instanceof TextView) {
                    ((TextView) customTitle).setText(title);
                }
            }
        }
    }

    private ActionBar getActionBar() {
        return getMiuiActivity() != null ? getMiuiActivity().getActionBar() : null;
    }

    /**
     * Returns true only when no account exists and a login was started with resCode.
     */
    boolean toLoginIfNoAccount(int resCode) {
        boolean toLogin = false;
        if (!VipUtils.hasAccount()) {
            toLogin = true;
            VipUtils.login(getSystemActivity(), resCode);
        }
        return toLogin;
    }

    protected void onStart() {
        MvLog.info(this, "onStart %s", mActivityInterface);
    }

    // Asks for storage permissions at most once every five minutes while they are missing
    private void requestPermissionIfNeed() {
        // Example: when resumed at 400000 ms with permissions missing, the gap from 0 reaches
        // 300000 ms, so a prompt is shown and 400000 is stored; a resume at 500000 ms is skipped
        // because only 100000 ms have passed.
        long currentTime = SystemClock.elapsedRealtime();
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!PermissionUtils.isPermissionsGranted(getContext(), permissions) &&
                (currentTime - mTestPermissionTime) >= TimeUnit.MINUTES.toMillis(5)) {
            mTestPermissionTime = currentTime;
            PermissionUtils.requestPermissionsIfNeed(REQUEST_STORAGE_PERMISSION, getSystemActivity(), permissions);
        }
    }

    public void onResume() {
        // The activity delegate resumes before the model delegate, the reverse of the order used
        // in onPause and onStop.
        mActivityDelegate.onResume();

        mModelDelegate.onResume();

        requestPermissionIfNeed();

        MvLog.info(this, "onResume T:%s, instance %s", mActivityInterface.getTaskId(), mActivityInterface);
        // mFirstRun separates the resume that follows onCreate from later ones, so
        // onActivityResultResumed fires only when returning to this activity.
        if (!mFirstRun) {
            mActivityInterfaceEx.onActivityResultResumed();
        }
        mFirstRun = false;

        // The award controller exists only after an award-related result, and its pending actions
        // are flushed on each later resume.
        if (mPostAwardController != null && mAwardPopupsCallback.shouldDelegateAwardPopups()) {
            mPostAwardController.flushPendingActions();
        }
    }

    public void onPause() {
        mModelDelegate.onPause();

        mActivityDelegate.onPause();

        MvLog.info(this, "onPause %s", this);
    }

    public void onStop() {
        mModelDelegate.onStop();

        mActivityDelegate.onStop();

        MvLog.info(this, "onStop %s", this);
    }

    void onSaveInstanceState(Bundle outState) {
    }

    boolean isIndexPageItself() {
        return false;
    }

    public void onDestroy() {
        mModelDelegate.onDestroy();
        mActivityDelegate.onDestroy();
        // The receiver was registered only if onCreate ran its setup; unregistering a receiver
        // that was never registered throws IllegalArgumentException, which is caught and logged.
        if (mFinishMe != null) {
            try {
                android.app.Activity activity = getSystemActivity();
                // With no activity the method returns here, leaving mFinishMe set and skipping the
                // final log.
                if(activity == null) {
                    return;
                }
                activity.unregisterReceiver(mFinishMe);
            } catch (IllegalArgumentException e) {
                MvLog.error(this, "unregisterReceiver mFinishMe failed : %s", e);
            }

            // Clearing the field makes a repeated onDestroy skip unregistering.
            mFinishMe = null;
        }

        MvLog.info(this, "onDestroy %s", this);
    }

    static protected void releasePtrFrameHandler(PtrClassicFrameLayout ptrFrame) {
        PullToRefreshUtil.releaseResourceOnDestroy(ptrFrame);
    }

    public boolean isShown() {
        return mActivityDelegate.isShown();
    }

    public Context getContext() {
        return mActivityDelegate.getActivity();
    }

    RequestParamUtil requestParamUtil() {
        return mModelDelegate.requestParamUtil();
    }

    public void sendRequest(VipRequest req) {
        mModelDelegate.sendRequest(req);
    }

    private void createAndInitAwardPopupController(RequestType type) {
        // Created lazily on the first award-related result and reused afterwards; other request
        // types never create it.
        if (mPostAwardController == null && AwardPopupsController.isAwardPopupRelated(type)) {
            mPostAwardController = new AwardPopupsController();
            VipActivityProxy activityProxy = new BaseActivityProxy(mActivityDelegate, mRequestSender);
            mPostAwardController.initialize(activityProxy);
            // A level upgrade animates the action bar from the old level's colour to the new one.
            mPostAwardController.setOnLevelUpgradedListener(new AwardPopupsController.OnLevelUpgradedListener() {
                @Override
                public void onUpgraded(int from, int to) {
                    setActionBarBgColor(from, to);
                }
            });
            mPostAwardController.setOnAnimationEndListener(new TaskLogicController.OnAnimationEndListener() {
                @Override
                public void onAnimationEnd(List<AwardTaskInfo> lastAwardTasks) {
                }

                @Override
                public void onAllAnimationsEnd() {
                    // After all award animations finish, the user is prompted to add a shortcut,
                    // with no dialog task attached.
                    ShortcutUtils.promptUserAddShortcut(getSystemActivity(), null);
                }
            });

            mPostAwardController.setPromptDialogCreateDelegate(new TaskLogicController.IPromptDialogCreateDelegate() {
                @Override
                public boolean delegateDialogCreate(Runnable createDlgTask) {
                    // Dialog creation is handed to the shortcut helper together with
                    // createDlgTask, and its boolean answer is returned to the controller.
                    return ShortcutUtils.promptUserAddShortcut(getSystemActivity(), createDlgTask);
                }
            });
        }
    }

    @Override
    public void onNetworkEvent(NetworkEvent event) {
        mModelResultListener.onNetworkEvent(event);
    }

    @Override
    public void onOtherEvent(Command cmd) {
        mModelResultListener.onOtherEvent(cmd);
    }

    @Override
    public void onAccountChange(boolean hasAccount) {
        mModelResultListener.onAccountChange(hasAccount);
    }

    @Override
    public void onHandleResult(RequestType type, VipResponse res, Object... requestParams) {
        // Award handling is opt-in per host; the controller sees the result first, then the host's
        // listener receives it in every case.
        if (mAwardPopupsCallback.shouldDelegateAwardPopups()) {
            createAndInitAwardPopupController(type);
            if (mPostAwardController != null) {
                mPostAwardController.onResult(type, res, requestParams);
            }
        }

        mModelResultListener.onHandleResult(type, res, requestParams);
    }

    PicassoWrapper getPicasso() {
        return mModelDelegate.getPicasso();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mActivityDelegate.onActivityResult(requestCode, resultCode, data);
    }

    public boolean onBackPressed() {
        android.app.Activity activity = getSystemActivity();
        if (activity != null) {
            // Non-index pages fall back to the index page unless an explicit back action is
            // started.
            boolean backToIndexPage = !isIndexPageItself();
            if (ContainerUtil.hasData(mActionOnBackPress)) {
                try {
                    // The back action comes from the ActivityOnBack intent extra, and CLEAR_TOP
                    // closes activities above an existing instance of the target. A missing target
                    // falls through to the index-page logic.
                    VipUtils.startActivity(activity, new Intent(mActionOnBackPress)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), false);
                    backToIndexPage = false;
                } catch (ActivityNotFoundException e) {
                    MvLog.warn(this, "The target of action on back pressed not found, %s", e);
                }
            }
            // Returns true only when the index page took over and this activity finished with a
            // slide-out animation; it returns false otherwise, including after the back action was
            // started.
            if (backToIndexPage && IndexPageUtils.backToIndexPageIfNecessary(activity)) {
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                return true;
            }
        }
        return false;
    }

    void setOnActivityResultListener(ActivityInterface.OnActivityResultListener listener) {
        mActivityDelegate.setOnActivityResultListener(listener);
    }

    public boolean isActivityDestroyed() {
        return mActivityDelegate.isActivityDestroyed();
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage prompt's code is handled; on grant, logging is initialised with default
        // options before being marked permitted.
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            if (PermissionUtils.testRequestPermissionsResult(grantResults)) {
                MvLog.initializeByDefaultOptions(getContext());
                MvLog.setPermissionState(MvLog.PermissionState.Permitted);
            } else {
                MvLog.setPermissionState(MvLog.PermissionState.Denied);
            }
        }
    }

    void cancelNotificationIfNeed() {
        mModelDelegate.cancelNotificationIfNeed();
    }

    public SettingsInfo getSettingsInfo() {
        return mSettingsInfo;
    }

    /**
     * Level whose colour every action bar animation in updateActionBarBgColor starts from.
     */
    private final static int DEFAULT_LEVEL = 1;
}
