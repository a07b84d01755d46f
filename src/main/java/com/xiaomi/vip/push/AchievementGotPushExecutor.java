/*
 * Handles a push saying the user earned a badge. needNotification returns true only when VipModel
 * reports no top activity, and createIntent then builds an intent for the achievement detail
 * action carrying the badge id. In the other case, onNoNotification shows a prompt dialog over the
 * top activity. The prompt comes straight from the locally loaded achievement list when that list
 * already marks the badge owned. Otherwise a short-lived AchievementDataProcessor fetches the
 * badge from the server and shows the prompt when a matching reply arrives. A notification counts
 * as cancellable once the detail screen for the same badge is on top.
 */
package com.xiaomi.vip.push;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipProcessor;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.Achievement;
import com.xiaomi.vip.protocol.AchievementExtInfo;
import com.xiaomi.vip.protocol.AchievementList;
import com.xiaomi.vip.protocol.PromptInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.ui.AchievementDetailActivity;
import com.xiaomi.vip.ui.ActivityInterface;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.prompt.PromptDialog;
import com.xiaomi.vip.utils.AchievementUtils;
import com.xiaomi.vip.utils.ActivityProxyCreator;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.ProtoUtils;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.VipActivityProxy;

import java.util.concurrent.TimeUnit;

import miui.date.DateUtils;

public class AchievementGotPushExecutor extends AbsPushExecutor {
    private static final String ACTION = "com.xiaomi.vip.action.VIP_ACHIEVEMENT_DETAIL";
    /**
     * Upper bound on how long the badge request processor keeps listening before the delayed stop
     * ends it.
     */
    private static final long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);
    /**
     * Holds a copy of the switch info passed to recordNotification.
     */
    private SwitchTabInfo mSwitchInfo = new SwitchTabInfo();

    protected AchievementGotPushExecutor(PushNotify notify) {
        super(notify);
    }

    @Override
    public boolean needNotification(Context context, PushNotify pushNotify, SwitchTabInfo switchInfo) {
        // True only with no top activity, which is also the case where showAchievementPrompt
        // cannot show a dialog.
        ActivityInterface topActivity = VipModel.getTopAct();
        return topActivity == null;
    }

    @Override
    public void recordNotification(PushNotify notify, SwitchTabInfo switchInfo) {
        mSwitchInfo.copyFrom(switchInfo);
    }

    @Override
    public void onNoNotification(Context context, final PushNotify pushNotify) {
        final long badgeId = pushNotify.badgeId;
        // A zero badge id can be neither looked up nor requested, so nothing is shown.
        if (badgeId == 0) {
            MvLog.warn(this, "badgeId is 0");
            return;
        }
        // The local list is checked first; a badge found there and already owned is prompted
        // without a server request.
        VipModel.loadAchievementList(new VipModel.ModelDataLoader<AchievementList>() {
            @Override
            public void onLoaded(AchievementList data) {
                Achievement achievement = null;
                if (data != null) {
                    achievement = data.findOfSameId(badgeId, null);
                }
                if (achievement != null && ProtoUtils.intAsBool(achievement.owned)) {
                    showAchievementPrompt(achievement);
                } else {
                    MvLog.info(this, "request achievement data for %d", badgeId);
                    // The processor is started and given the notify before the request is sent,
                    // because onResult ignores replies while pushNotify is null; the delayed stop
                    // ends listening after TIMEOUT_MILLIS (30 s) whether or not a reply came.
                    final AchievementDataProcessor processor = new AchievementDataProcessor();
                    processor.start();
                    processor.setPushNotify(pushNotify);
                    processor.sendRequest(VipRequest.buildRequest(RequestType.BADGE).setParams(pushNotify.badgeId));
                    RunnableHelper.runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            processor.stop();
                        }
                    }, TIMEOUT_MILLIS);
                }
            }
        });
    }

    /**
     * Shows the achievement's prompt dialog over the current top activity, filling in missing
     * text: an empty message becomes the getDescription text and a non-empty badge name replaces
     * the title, both written into the achievement's PromptInfo itself. Nothing is shown without a
     * usable top activity, without prompt info, or when the filled-in prompt is not valid.
     */
    private void showAchievementPrompt(final Achievement achievement) {
        ActivityInterface topActivity = VipModel.getTopAct();
        if (topActivity == null) {
            MvLog.error(this, "unexpected occasion : should not reach here");
        } else {
            final Context topActivityContext = topActivity.getActivity();
            if (notQualifiedContext(topActivityContext)) {
                MvLog.error(this, "Not proper activity, do not show achievement push dialog");
            } else {
                AchievementExtInfo aExtInfo = achievement.getExtension();
                if (aExtInfo == null || aExtInfo.promptInfo == null) {
                    return;
                }

                final PromptInfo extension = aExtInfo.promptInfo;
                if (ContainerUtil.isEmpty(extension.message)) {
                    extension.message = getDescription(topActivityContext, achievement);
                }
                if (ContainerUtil.hasData(achievement.badgeName)) {
                    extension.title = achievement.badgeName;
                }
                if (extension.isValid()) {
                    // The cast holds because notQualifiedContext already rejected any context that
                    // is not a BaseActivity.
                    BaseActivity baseActivity = (BaseActivity) topActivityContext;
                    TaskUtils.showPromptDialog(ActivityProxyCreator.create(baseActivity), extension,
                            new PromptDialog.OnPromptCallback() {
                                @Override
                                public void jump(VipActivityProxy activity, Object source) {
                                    // Checked again at tap time because the activity may have been
                                    // destroyed while the dialog was open.
                                    if (!notQualifiedContext(activity.getActivity())) {
                                        TaskUtils.startAppOrWeb(activity.getActivity(), extension);
                                    }
                                }
                            }, null);

                }
            }
        }
    }

    /**
     * True for a null context, a context that is not a BaseActivity, or a BaseActivity already
     * destroyed.
     */
    private boolean notQualifiedContext(Context topActivityContext) {
        return topActivityContext == null ||
                !(topActivityContext instanceof BaseActivity) ||
                ((BaseActivity)topActivityContext).isActivityDestroyed();
    }

    /**
     * Builds the fallback message from the condition text and, when the achieved time is positive,
     * the formatted achieved_time string; e.g. condition "Walk 10000 steps" with a set time gives
     * "Walk 10000 steps/" followed by that string, no condition gives just that string, and no
     * condition with a zero time gives an empty string.
     */
    private static String getDescription(Context c , Achievement achievement) {
        String description = "";
        if (achievement.getExtension() != null && ContainerUtil.hasData(achievement.getExtension().condition)) {
            description = achievement.getExtension().condition;
        }
        if (achievement.getAchievedTime() > 0) {
            String earnedTime = c.getString(R.string.achieved_time,
                    DateUtils.formatDateTime(
                            achievement.getAchievedTime(), 896));
            if (ContainerUtil.hasData(description)) {
                description += "/" + earnedTime;
            }  else {
                description = earnedTime;
            }
        }
        return description;
    }

    @Override
    public String getAction() {
        return ACTION;
    }

    @Override
    public boolean shouldCancelNotificationOn(PushNotify notify, ActivityInterface activityInterface) {
        // Cancel only when the top activity is the detail screen for this same badge id.
        return (activityInterface instanceof AchievementDetailActivity
                && ((AchievementDetailActivity) activityInterface).getAchievementId() == notify.badgeId);
    }

    @Override
    public Intent createIntent(PushNotify notify) {
        if (notify == null) {
            return null;
        } else {
            Intent intent = new Intent(getAction());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The badge id travels as a string extra, not as a long.
            intent.putExtra("badgeId", String.valueOf(notify.badgeId));
            return intent;
        }
    }

    /**
     * Listens for the BADGE reply requested in onNoNotification; replies of other types,
     * non-Achievement values, a missing pushNotify or a different badge id are only logged.
     */
    class AchievementDataProcessor extends VipProcessor {

        private PushNotify pushNotify;
        @Override
        public void onResult(RequestType type, String json, VipResponse res, Object... requestParams) {
            MvLog.debug(this, "onResult %s", type);
            if (type == RequestType.BADGE) {
                if (!(res.value instanceof Achievement)) {
                    MvLog.error(this, "Unexpected achievement result %s", res.value);
                    return;
                }
                Achievement achievement = (Achievement) res.value;
                if (pushNotify == null || achievement.badgeId != pushNotify.badgeId) {
                    if (pushNotify == null) {
                        MvLog.warn(this, "processor not initialized: push data not set");
                    }
                    if (pushNotify != null && achievement.badgeId != pushNotify.badgeId) {
                        MvLog.warn(this, "received badge id inconsistent %d %d",
                                achievement.badgeId, pushNotify.badgeId);
                    }
                } else {
                    // Listening stops as soon as the matching badge arrives, ahead of the timed
                    // stop, and the owned status is written into the model before the prompt is
                    // shown.
                    stop();
                    AchievementUtils.updateStatusIntoModel(achievement, true);

                    MvLog.debug(this, "show prompt");
                    showAchievementPrompt(achievement);
                }
            }
        }

        public void setPushNotify(PushNotify pushNotify) {
            this.pushNotify = pushNotify;
        }
    }
}
