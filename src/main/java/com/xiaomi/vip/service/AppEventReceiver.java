/*
 * Ends open tasks when another app reports an event, matching each task by app package and event
 * string. If the task list is stale, events are buffered per package, one CLASSIFIED_TASK request
 * is sent, and the buffered events are matched once that request succeeds. Otherwise the event is
 * matched at once against the cached tasks. mReqSent and mProcessor together keep at most one
 * request per type in flight and stop listening when none remain.
 */
package com.xiaomi.vip.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.ITaskSelector;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipProcessor;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.util.HashSet;
import java.util.Map;

public class AppEventReceiver extends BroadcastReceiver {
    private static final int RETRY_TIMES = 3;

    /**
     * Request types currently in flight. add returning false is what suppresses duplicate
     * requests.
     */
    private HashSet<RequestType> mReqSent = new HashSet<>();
    /**
     * Buffered events keyed by package name. Each package holds a set, so an event reported twice
     * while waiting is handled only once.
     */
    private Map<String, HashSet<String>> mReqParams = ContainerUtil.createMap(0);
    private VipProcessor mProcessor = new VipProcessor() {
        @Override
        public void onResult(RequestType type, String errMsg, VipResponse resp,
                             Object ... params) {
            mReqSent.remove(type);

            // On a failed response the buffered events stay in mReqParams and are handled only
            // after a later successful fetch.
            if (resp.isSuccess() && type == RequestType.CLASSIFIED_TASK) {
                handleTaskEvent();
            }

            if (mReqSent.isEmpty()) {
                mProcessor.stop();
            }
        }
    };

    private void recordAppEvent(String packageName, String event) {
        HashSet<String> events = mReqParams.get(packageName);
        if (events == null) {
            events = new HashSet<String>();
            mReqParams.put(packageName, events);
        }

        events.add(event);
    }

    private void handleTaskEvent() {
        for (Map.Entry<String, HashSet<String>> param : mReqParams.entrySet()) {
            final String packageName = param.getKey();
            final HashSet<String> events = param.getValue();
            for (final String event: events) {
                doTaskEvent(packageName, event);
            }
        }

        mReqParams.clear();
    }

    private void doTaskEvent(final String packageName, final String event) {
        ITaskSelector selector = new ITaskSelector() {
            @Override
            public boolean select(TaskInfo task) {
                // A task matches only when its stat is 1 and its cExt names both this package and
                // this event; a task with no cExt never matches.
                return task.stat == 1 &&
                        task.cExt != null &&
                        packageName.equals(task.cExt.app) &&
                        event.equals(task.cExt.event);
            }
        };

        TaskInfo task = VipModel.findTask(selector);
        if (task != null) {
            TaskUtils.requestEndTask(task);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getStringExtra("VIP_APP_PACKAGE_NAME");
        String event = intent.getStringExtra("VIP_APP_EVENT_VALUE");
        MvLog.debug(this, "AppEventReceiver.onReceive, packageName = %s, event = %s", packageName,
                event);
        onEvent(packageName, event);
    }

    public void onEvent(String packageName, String event) {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(event)) {
            MvLog.debug(this, "AppEventReceiver, no package name or no event string");
            return;
        }

        MvLog.debug(this, "AppEventReceiver, packageName = %s, event = %s", packageName, event);
        RequestType type = RequestType.CLASSIFIED_TASK;
        // Example: if two events arrive from one package while tasks need updating, both are
        // recorded, but only the first one sends a request.
        if (VipUtils.isNeedUpdate(type)) {
            recordAppEvent(packageName, event);
            sendDataRequest(type);
        } else {
            doTaskEvent(packageName, event);
        }
    }

    private void sendDataRequest(RequestType type) {
        if (mReqSent.add(type)) {
            mProcessor.start();
            CommandCenter.sendSimpleRequest(VipRequest.buildRequest(type).setRetryTimes(RETRY_TIMES));
        }
    }
}
