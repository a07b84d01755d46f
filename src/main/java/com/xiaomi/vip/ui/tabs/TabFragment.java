/*
 * Base tab fragment that gates request results, network events, account changes and other commands
 * before they reach subclass hooks. Each final entry point drops input when the fragment is
 * detached, not added or without a created view. It passes input straight to the matching
 * on...Data hook when the fragment is visible, has an activity and no page swipe is under way.
 * Otherwise it parks the input in fields and schedules a drain after a delay. A drain, from that
 * timer or from onIdle, replays parked data only when the tab is visible and not switching, then
 * clears it; otherwise the data stays parked and a warning is logged.
 */
package com.xiaomi.vip.ui.tabs;

import android.app.Activity;

import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.Command;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public abstract class TabFragment extends BaseFragment {
    /**
     * Wait between parking an item and the drain attempt it schedules: 5 seconds, 5000 ms.
     */
    private static final long DELAY = TimeUnit.SECONDS.toMillis(5);
    /**
     * Parked request results, at most one per RequestType; see addPendingResult.
     */
    private Queue<ResultInfo> mResultQueue = new LinkedList<>();
    /**
     * Null means no account change is parked; otherwise it holds the latest add flag, since each
     * newer change overwrites it.
     */
    private Boolean mAccountChangeEvent = null;
    /**
     * Every parked command is kept in arrival order, unlike the single-slot network and account
     * fields.
     */
    private Queue<Command> mOtherEventQueue = new LinkedList<>();
    /**
     * Only the most recent parked network event is kept.
     */
    private NetworkEvent mNetworkEvent = null;

    /**
     * One parked result, together with the arguments to replay into onData.
     */
    private static class ResultInfo {
        RequestType type;
        VipResponse res;
        Object[] requestParams;
        private ResultInfo(RequestType type, VipResponse res, Object[] requestParams) {
            this.type = type;
            this.res = res;
            this.requestParams = requestParams;
        }
    }

    /**
     * 有缓存过的数据加载出来
     */
    private void processPendingResults() {
        // 当前界面是否可见
        boolean isVisible = canReceiveData() && isVisible();
        // 是否在切页
        boolean isSwitching = isSwitching();

        // Only logged; delivery below still proceeds when visible and not switching.
        if (isVisible && getContext() == null) {
            MvLog.info(this, "Weird thing : added and not detached, but context is null.");
        }
        // 界面可见，并且没在切页时才调用相关回调
        if (isVisible && !isSwitching) {
            // Replay order is fixed: network event, then account change, then results in queue
            // order, then commands.
            if (mNetworkEvent != null) {
                onNetworkEventData(mNetworkEvent);
                mNetworkEvent = null;
            }

            if (mAccountChangeEvent != null) {
                onAccountChangeData(mAccountChangeEvent);
                mAccountChangeEvent = null;
            }

            for (ResultInfo e : mResultQueue) {
                onData(e.type, e.res, e.requestParams);
            }

            for (Command e : mOtherEventQueue) {
                onOtherEventData(e);
            }
        }

        // Pending data is cleared once delivered; while hidden or switching it is kept, so a later
        // drain can replay it.
        if (isVisible && !isSwitching) {
            mResultQueue.clear();
            mAccountChangeEvent = null;
            mNetworkEvent = null;
            mOtherEventQueue.clear();
        }
    }

    // 在切页中（手动或滑动触发切页）
    public boolean isSwitching() {
        // True only while the host is a BaseTabActivity that reports paging; any other host, or
        // none, never counts as switching.
        return getActivity() instanceof BaseTabActivity && ((BaseTabActivity) getActivity()).isPaging();
    }

    @Override
    public final void onResult(RequestType type, VipResponse res, Object[] requestParams) {
        // STATISTIC results, and any result arriving without an attached view, are dropped rather
        // than parked.
        if (!canReceiveData() || canIgnore(type)) {
            MvLog.verbose(this, "onRawResult %s discard", type);
            return;
        }

        if (shouldQueueData()) {
            MvLog.verbose(this, "onRawResult %s queue, switching %s, hidden %s, activity %s", type, isSwitching(), !isVisible(), getActivity());
            addPendingResult(type, res, requestParams);
            // Each parked item schedules its own drain, so several timers may be pending; each one
            // runs processPendingResults again against whatever is parked by then.
            drainQueueDelay();
        } else {
            MvLog.verbose(this, "onRawResult %s send to concreteUI", type);
            onData(type, res, requestParams);
        }
    }

    /**
     * 是否需要播报
     * 切页时当前界面发出去的请求，还是会回调onData的，因此要加个容错处理
     */
    protected boolean shouldQueueData() {
        return isSwitching() || !isVisible() || getActivity() == null;
    }

    /**
     * 当前界面是否未处于dettach或removing状态
     */
    protected boolean canReceiveData() {
        // All three checks must hold, so a fragment being removed or whose view is gone gets no
        // data, either parked or direct.
        return !isDetached() && isAdded() && isViewCreated();
    }

    /**
     * 不需要播报的类型
     */
    protected boolean canIgnore(RequestType type) {
        return type == RequestType.STATISTIC;
    }

    /**
     * 缓存返回数据
     */
    private void addPendingResult(RequestType type, VipResponse res, Object[] requestParams) {
        // 判断缓存的数据是否有重复，有的话进行替换
        for (ResultInfo e : mResultQueue) {
            // Results are deduplicated by type. A successful response replaces the parked one and
            // moves to the tail. A failed one is dropped, so the earlier entry survives. E.g. a
            // parked success for type A followed by a failure for A leaves the success queued.
            if (e.type == type) {
                if (res.isSuccess()) {
                    mResultQueue.remove(e);
                    mResultQueue.add(new ResultInfo(type, res, requestParams));
                }
                // Returning right after remove keeps the for-each iterator from advancing over the
                // modified queue, which would throw ConcurrentModificationException.
                return;
            }
        }

        // No entry of this type is parked yet, so the result is appended.
        mResultQueue.add(new ResultInfo(type, res, requestParams));
    }

    @Override
    public final void onNetworkEvent(NetworkEvent event) {
        if (!canReceiveData()) {
            MvLog.verbose(this, "onNetworkEvent %s discard", event);
        } else if (shouldQueueData()) {
            MvLog.verbose(this, "onNetworkEvent %s queue", event);
            addPendingNetworkEvent(event);
            drainQueueDelay();
        } else {
            onNetworkEventData(event);
        }
    }

    private void addPendingNetworkEvent(NetworkEvent event) {
        // Overwrites any earlier parked event.
        mNetworkEvent = event;
    }

    @Override
    public final void onAccountChange(boolean add) {
        if (!canReceiveData()) {
            MvLog.verbose(this, "onAccountChange %s discard", add);
        } else if (shouldQueueData()) {
            MvLog.verbose(this, "onAccountChange %s queue", add);
            mAccountChangeEvent = add;
            drainQueueDelay();
        } else {
            onAccountChangeData(add);
        }
    }

    @Override
    public final void onOtherEvent(Command cmd) {
        if (!canReceiveData()) {
            MvLog.verbose(this, "onOtherEvent %s discard", cmd);
        } else if (shouldQueueData()) {
            MvLog.verbose(this, "onOtherEvent %s queue", cmd);
            mOtherEventQueue.add(cmd);
            drainQueueDelay();
        } else {
            onOtherEventData(cmd);
        }
    }

    // 延迟后处理缓存的数据
    private void drainQueueDelay() {
        // Hands drainQueue to RunnableHelper with DELAY; the drain sees the fragment's visibility
        // and switching state as they are when it runs, not when the item was parked.
        RunnableHelper.runInUIThread(new Runnable() {
            public void run() {
                drainQueue();
            }
        }, DELAY);
    }

    private void drainQueue() {
        processPendingResults();

        // Anything left here was kept because the tab is still hidden or switching.
        if (!mResultQueue.isEmpty() || mNetworkEvent != null || !mOtherEventQueue.isEmpty() || mAccountChangeEvent != null) {
            // Leftovers are only reported; nothing reschedules them here, so they wait for another
            // parked item's timer or an onIdle call.
            MvLog.warn(this, "(result data %d, network %s, other event %d, account change event %s) not processed", mResultQueue.size(), mNetworkEvent, mOtherEventQueue.size(), mAccountChangeEvent);
        }
    }

    /**
     * No-op hooks for subclasses to override; each receives both direct and replayed data.
     */
    protected void onData(RequestType type, VipResponse res, Object[] requestParams) {}
    protected void onOtherEventData(Command command) {}
    protected void onAccountChangeData(boolean add) {}
    protected void onNetworkEventData(NetworkEvent event) {}

    /**
     * APP进入idle状态时回调
     */
    public void onIdle() {
        // TabsManager calls this when a scroll-state change leaves the pager not paging, so data
        // parked during a swipe can be delivered without waiting for the timer.
        drainQueue();
    }

    /**
     * 该Fragment所在Tab被选中
     */
    public void onSelected() {

    }

    /**
     * 该Fragment所在Tab被反选
     */
    public void onUnSelected() {

    }

    // TabFragment有手动调用TabActivity方法上报统计
    @Override
    public boolean haveCustomStatistic() {
        return true;
    }
}
