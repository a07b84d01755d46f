/*
 * Dispatches queries while deduplicating, chaining and spacing them. Each outgoing request gets a
 * record in mOutRecords. A request equal to a recorded one, or to one of its dependencies, is
 * dropped, and a request whose type must follow a recorded one is chained behind it. QueryTask
 * calls back on completion, which forwards the result, finishes the monitors and sends the next
 * chained request. Requests of the same type start at least DELAY ms after the previous completion
 * of that type.
 */
package com.xiaomi.vip.model;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;

import java.util.LinkedList;
import java.util.Map;

public class QueryProcessor extends BaseCommandProcessor implements QueryTask.OnQueryResult {

    static final String TAG = "QueryProcessor";

    static final String DENIED_MSG = MiVipAppDelegate.getApp().getString(R.string.too_fast);

    /**
     * Minimum gap in milliseconds between the completion of one request and the start of the next
     * request of the same type.
     */
    static final long DELAY = 500;

    /**
     * Each record heads a chain of requests waiting on it, and the record is removed once its
     * chain is used up.
     */
    LinkedList<RequestRecord> mOutRecords = new LinkedList<RequestRecord>();

    /**
     * Holds the completion time of the last response for each request type, which getDelayTime
     * reads.
     */
    Map<RequestType, Long> mReqTimeRecords = ContainerUtil.createMap(0);

    @Override
    public synchronized void onAccountChange(boolean login) {
        // On logout the queued chains are dropped, so their follow-up requests are never sent.
        if (!login) {
            mOutRecords.clear();
        }
    }

    @Override
    public void onRequest(VipRequest req) {
        if (req == null || checkSameOrPend(req)) {
            return;
        }

        recordRequest(req);
        sendRequest(req, 0);
    }

    private synchronized void recordRequest(VipRequest req) {
        mOutRecords.add(new RequestRecord(req));
    }

    private void sendRequest(VipRequest req, long delay) {
        MvLog.debug(TAG, "send request for %s", req);
        new QueryTask(req, this).start(getDelayTime(req.getType(), delay));
        beginMonitor(req);
    }

    /**
     * Adds only what is needed to reach DELAY after the last completion of this type. A completion
     * 200 ms ago with delay 0 gives 500 - 200 = 300 ms, while with a delay of 500 the difference
     * is negative and the delay stays 500.
     */
    private synchronized long getDelayTime(RequestType type, long delay) {
        final long now = System.currentTimeMillis();
        Long lastTime = mReqTimeRecords.get(type);
        if (lastTime != null) {
            long diff = DELAY - (now + delay - lastTime);
            if (diff > 0) {
                delay += diff;
            }
        }
        return delay;
    }

    /**
     * Returns true when the request must not be sent now. That happens when it duplicates a queued
     * request, when it has been chained behind a serial predecessor, or when chaining is refused
     * and it is answered with code 1003.
     */
    private synchronized boolean checkSameOrPend(VipRequest req) {
        for (RequestRecord record : mOutRecords) {
            if (record.containSameReq(req)) {
                MvLog.debug(TAG, "same request has been sent, not send again, %s", req);
                return true;
            }

            if (RequestType.isSerialRequests(record.req.getType(), req.getType())) {
                if (!record.addToNext(req)) {
                    CommandCenter.sendEventToVipProcessor(CommandType.Result, req, new VipResponse(1003, DENIED_MSG));
                } else {
                    MvLog.debug(TAG, "pend request %s", req);
                    beginMonitor(req);
                }
                return true;
            }
        }

        return false;
    }

    private void beginMonitor(VipRequest req) {
        if (req.mMonitor != null) {
            QueryMonitorManager.addAndBegin(req);
        }
    }

    @Override
    public synchronized void onQueryCompleted(VipRequest req, VipResponse res, String json) {
        // Stamped for every completion, dependency requests included, so the spacing check sees
        // them too.
        mReqTimeRecords.put(req.getType(), System.currentTimeMillis());
        for (RequestRecord record : mOutRecords) {
            if (record.containSameReq(req)) {
                notifyResponse(req, res, json);
                onRecordReqSame(record, req, res);
                break;
            }
        }
    }

    private void onRecordReqSame(final RequestRecord record, final VipRequest req, final VipResponse res) {
        // Dependency completions also match a record, but only the record's main request finishes
        // the monitors and advances the chain.
        if (record.req.equals(req)) {
            if (record.req.mMonitor != null) {
                CommandCenter.runInEventThread(new Runnable() {
                    @Override
                    public void run() {
                        QueryMonitorManager.completeAndClear(req, res);
                    }
                });
            }

            VipRequest nextReq = replaceWithNext(record);
            if (nextReq != null) {
                // A follow-up of the same type waits DELAY ms and one of a different type is sent
                // at once, and getDelayTime may still add spacing to either.
                sendRequest(nextReq, nextReq.getType() == req.getType() ? DELAY : 0);
            }
        }
    }

    private void notifyResponse(VipRequest req, VipResponse res, String json) {
        MvLog.debug(TAG, "result for %s, res.isSuccess = %s", req, res.isSuccess());

        if (!res.isSuccess()) {
            MvLog.debug(TAG,"query for %s failed, res = %s", req.getType(), res);
        }
        
        CommandCenter.sendResult(req, res, json);
    }

    /**
     * Reuses the record node by moving the next request into it, so the record keeps its place in
     * mOutRecords.
     */
    private VipRequest replaceWithNext(RequestRecord cur) {
        VipRequest result = null;
        RequestRecord next = cur.next;
        if (next != null) {
            cur.req = next.req;
            cur.next = next.next;
            result = cur.req;
        } else {
            mOutRecords.remove(cur);
        }

        return result;
    }

    static class RequestRecord {
        VipRequest req;
        RequestRecord next;

        RequestRecord(VipRequest req) {
            this.req = req;
        }

        /**
         * Walks the whole chain, matching each node's request or any of that node's dependencies.
         */
        boolean containSameReq(VipRequest req) {
            for (RequestRecord node = this; node != null; node = node.next) {
                if (node.req.equals(req) || node.hasSameReqInDepends(req)) {
                    return true;
                }
            }
            return false;
        }

        private boolean hasSameReqInDepends(VipRequest other) {
            for (VipRequest dep : req.getDependRequests()) {
                if (dep.equals(other)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Walks to the chain's tail and appends there. It stops with false at the first node whose
         * type equals the new request's type if that request is TASK_BEGIN, so such a begin cannot
         * be chained.
         */
        boolean addToNext(VipRequest req) {
            for (RequestRecord node = this; node.req.getType() != req.getType() || canPendRequest(req); node = node.next) {
                if (node.next == null) {
                    node.next = new RequestRecord(req);
                    return true;
                }
            }
            return false;
        }

        private boolean canPendRequest(VipRequest req) {
            RequestType type = req.getType();
            return type != RequestType.TASK_BEGIN;
        }
    }
}
