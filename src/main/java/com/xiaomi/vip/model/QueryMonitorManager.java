/*
 * Tracks, for each in-flight request, the monitors watching it, each under its own key, and posts
 * begin and completion callbacks to the UI thread. A monitor is added and told its query began
 * when its request is issued. On completion, the request's whole entry is removed and every
 * monitor in it is told. All registry access is synchronized on the class.
 */
package com.xiaomi.vip.model;

import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class QueryMonitorManager {

    static final String TAG = "QueryMonitor";

    /**
     * Maps each request to its monitor keys and their monitors, and an entry exists only between
     * addAndBegin and completeAndClear for that request.
     */
    final static Map<VipRequest, Map<Object, QueryMonitor>> sMonitors = ContainerUtil.createMap(0);

    public static synchronized void addAndBegin(final VipRequest req) {
        if (req == null || req.mMonitor == null) {
            return;
        }

        Map<Object, QueryMonitor> monitorMap = sMonitors.get(req);
        if (monitorMap == null) {
            monitorMap = ContainerUtil.createMap(0);
            sMonitors.put(req, monitorMap);
        } else if (monitorMap.containsKey(req.mMonitorKey)) {
            return;
        }

        monitorMap.put(req.mMonitorKey, req.mMonitor);
        RunnableHelper.runInUIThread(new Runnable() {
            @Override
            public void run() {
                req.mMonitor.onQueryBegin(req.mMonitorKey);
            }
        });
    }

    public static synchronized void completeAndClear(final VipRequest req, VipResponse res) {
        final Map<Object, QueryMonitor> monitorMap = sMonitors.remove(req);
        if (monitorMap != null) {
            RunnableHelper.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    // Each monitor call is guarded, so one monitor that throws does not stop the
                    // rest from being notified.
                    for (Map.Entry<Object, QueryMonitor> monitorItem : monitorMap.entrySet()) {
                        try {
                            monitorItem.getValue().onQueryCompleted(monitorItem.getKey());
                        } catch (Throwable e) {
                            MvLog.warn(TAG, "onQueryCompleted failed, key = %s, req = %s, monitor = %s, %s",
                                    monitorItem.getKey(), req, monitorItem.getValue(), e);
                        }
                    }

                    monitorMap.clear();
                }
            });
        }
    }


    /**
     * Collects the request types whose monitor maps contain the key. A null key or no match gives
     * an empty set.
     */
    public static synchronized Set<RequestType> getMonitorType(Object callbackKey) {
        Set<RequestType> typeList = new HashSet<>();

        if (callbackKey != null) {
            for (Map.Entry<VipRequest, Map<Object, QueryMonitor>> entry : sMonitors.entrySet()) {
                Map<Object, QueryMonitor> map = entry.getValue();
                if (map != null && map.containsKey(callbackKey)) {
                    typeList.add(entry.getKey().getType());
                }
            }
        }

        return typeList;
    }
}
