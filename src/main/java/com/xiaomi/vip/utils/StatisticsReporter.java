/*
 * Builds and sends STATISTIC requests for push receipts, page views, task clicks and banner
 * clicks, all through sendStatisticsRequest. That method sets the event name or URL as the request
 * params, adds any key/value map, and attaches a ref object. The ref carries the push origin: when
 * the launching Intent has a "pushTag" extra, the ref becomes "push_" plus that tag. Otherwise
 * page reports fall back to the URL or to the activity itself. HTTP timing and exception reports
 * pass straight on to PerformanceStatReporter.
 */
package com.xiaomi.vip.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.xiaomi.accountsdk.request.SimpleRequest;
import com.xiaomi.accountsdk.utils.EasyMap;
import com.xiaomi.vip.RequestSender;
import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.BannerLinker;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.push.PushNotify;
import com.xiaomi.vip.ui.BaseActivity;

public class StatisticsReporter {

    private static final String TAG = "StatisticsReporter";

    public static final String TYPE = "type";
    public static final String SUBTYPE = "subtype";
    public static final String BANNER_ID = "bannerid";

    public static final String PUSH_PREFIX = "push_";
    public static final String TASK_CLICK = "taskclick";
    public static final String PUSH = "push";

    public static void sendPushReceivedReport(PushNotify pushNotify) {
        EasyMap<String, String> params = new EasyMap<>();
        params.easyPut(TYPE, pushNotify.type);
        if (StringUtils.hasData(pushNotify.subtype)) {
            params.easyPut(SUBTYPE, pushNotify.subtype);
        }
        // The notification's own tag is used as ref here, without the push_ prefix.
        sendStatisticsRequest(PUSH, params, pushNotify.tag);
    }

    public static void sendPageReport(RequestSender sender, @Nullable Intent launchIntent, String url) {
        String tag = getPushTag(launchIntent);
        // Example: an Intent with pushTag "abc" gives ref "push_abc"; with no Intent or no extra,
        // the ref is the url itself.
        sendStatisticsRequest(url, null, StringUtils.isEmpty(tag) ? url : tag);
    }

    public static void sendPageReport(BaseActivity sender, EasyMap<String, String> params) {
        sendPageReport(sender, params, sender.getStatisNameParam());
    }

    public static void sendPageReport(BaseActivity sender, EasyMap<String, String> params, String pageName) {
        String tag = getPushTag(sender.getIntent());
        // Without a push tag, the activity instance itself is passed as ref.
        sendStatisticsRequest(pageName, params, StringUtils.isEmpty(tag) ? sender : tag);
    }

    private static String getPushTag(@Nullable Intent launchIntent) {
        String tag = launchIntent == null ? null : launchIntent.getStringExtra("pushTag");
        // Only non-empty tags get the prefix; a null or empty tag is returned as is, which is why
        // callers test the result with isEmpty.
        return StringUtils.hasData(tag) ? PUSH_PREFIX + tag : tag;
    }

    private static void sendStatisticsRequest(String url, EasyMap<String, String> params, Object ref) {
        CommandCenter.sendSimpleRequest(VipRequest.buildRequest(RequestType.STATISTIC).setParams(url).setRef(ref).setParamsInMap(params));
    }

    public static void sendTaskClickReport(@Nullable Context activity, TaskInfo taskInfo) {
        if (taskInfo == null) {
            return;
        }

        // Tasks whose stat is 2, and tasks that fail isValid(), are not reported.
        if (taskInfo.stat == 2) {
            return;
        }

        if (!taskInfo.isValid()) {
            return;
        }

        EasyMap<String, String> params = new EasyMap<>();
        params.put("taskid", String.valueOf(taskInfo.id));

        sendStatisticsRequest(TASK_CLICK,
                params,
                activity != null && activity instanceof Activity ? getPushTag(((Activity) activity).getIntent()) : "");
    }

    public static void sendBannerLinkReport(@Nullable Context activity, BannerLinker banner) {
        EasyMap<String, String> params = new EasyMap<>();
        params.put(BANNER_ID, String.valueOf(banner.bannerId));

        String pushTag = "";
        if (activity != null && activity instanceof Activity) {
            pushTag = getPushTag(((Activity) activity).getIntent());
        }
        // Sent under the same taskclick event as task clicks and told apart by the bannerid param;
        // a null tag becomes an empty ref.
        sendStatisticsRequest(TASK_CLICK, params, pushTag == null ? "" : pushTag);
    }

    public static void sendHttpTimeCostReport(String url, long timeCost, SimpleRequest.HeaderContent headerContent) {
        PerformanceStatReporter.sendHttpTimeCostReport(url, timeCost, headerContent);
    }

    public static void sendHttpExceptionReport(String url, Exception ex) {
        PerformanceStatReporter.sendHttpExceptionReport(url, ex);
    }

    public static VipRequest createStatisticsRequestByKey(String key) {
        // Returns the request without sending it, so the caller can add params or a ref first.
        return VipRequest.buildRequest(RequestType.STATISTIC).setParams(key);
    }
}
