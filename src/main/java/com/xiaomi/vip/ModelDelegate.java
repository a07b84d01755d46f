/*
 * Binds one activity to its own ActivityVipProcessor, which is started in onCreate and stopped in
 * onDestroy. sendRequest forwards requests only while the processor runs, after prefixing each
 * request's ref with the activity's source parameter. Processor callbacks reach the
 * ModelResultListener, and results whose type RequestType marks as ignored are dropped. On resume
 * it sends a page report unless ModelCallback reports custom statistics, and it cancels a matching
 * push notification. Timestamps log how long it takes to get from onCreate to onResume.
 */
package com.xiaomi.vip;

import android.os.Bundle;

import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.Command;
import com.xiaomi.vip.model.VipProcessor;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.RequestParamUtil;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.push.XiaomiVipPushManager;
import com.xiaomi.vip.push.XiaomiVipPushReceiver;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.ui.ActivityInterface;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.PicassoWrapper;
import com.xiaomi.vip.utils.SourceStatisticsHelper;
import com.xiaomi.vip.utils.StatisticsReporter;

public class ModelDelegate implements ModelCaller, RequestSender {
    private final ActivityInterface mActivityInterface;
    private final ModelResultListener mModelInterface;
    private final ModelCallback mModelCallback;
    private final ActivityVipProcessor mProcessor;
    /**
     * Makes startProcessor idempotent; after onDestroy clears it, sendRequest only logs an error.
     */
    private boolean mIsProcessorStarted;
    /**
     * Zero means no measurement is running.
     */
    private long mTimeStamp = 0;

    public ModelDelegate(ActivityInterface activityInterface, ModelResultListener modelInterface,
            ModelCallback modelCallback) {

        this.mActivityInterface = activityInterface;
        this.mModelInterface = modelInterface;
        this.mModelCallback = modelCallback;

        mProcessor = new ActivityVipProcessor(modelInterface);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        updateTimeStamp("onCreate start");
        // The processor must be running before any sendRequest call, or requests are rejected.
        startProcessor();
        XiaomiVipPushManager.handlePushMessageFromIntent(mActivityInterface.getIntent());
    }

    public void startProcessor() {
        if (!mIsProcessorStarted) {
            mProcessor.start();
            mIsProcessorStarted = true;
        }
    }

    public PicassoWrapper getPicasso() {
        return PicassoWrapper.instance();
    }

    @Override
    public void onResume() {
        if (!mModelCallback.haveCustomStatistic()) {
            // The runtime class's simple name, so an implementation class com.example.FooActivity
            // reports "FooActivity".
            String actClassName = getStatisNameParam();
            StatisticsReporter.sendPageReport(this, mActivityInterface.getIntent(), actClassName);
        }
        XiaomiVipPushReceiver.cancelNotificationIfIsTarget(mActivityInterface);
        updateTimeStamp("onResume", false);
    }

    public String getStatisNameParam() {
        return mActivityInterface.getClass().getSimpleName();
    }

    @Override
    public void onPause() {
    }

    public void cancelNotificationIfNeed() {
        // Unlike onResume, this cancels only while the activity is shown.
        if (mActivityInterface != null && mActivityInterface.isShown()) {
            XiaomiVipPushReceiver.cancelNotificationIfIsTarget(mActivityInterface);
        } else {
            MvLog.warn(this, "activity interface %s not shown", mActivityInterface);
        }
    }

    @Override
    public void onStop() {
        MvLog.flush();
    }

    @Override
    public void onDestroy() {
        // Clearing the flag lets a later startProcessor call start the processor again.
        mProcessor.stop();
        mIsProcessorStarted = false;
    }

    @Override
    public void sendRequest(VipRequest req) {
        if (mIsProcessorStarted) {
            String ref = req.getRef();
            String source = null;
            if (mActivityInterface != null) {
                // Stays null when there is no activity interface, and null is then passed to
                // addSourcePrefixIfNeed.
                source = SourceStatisticsHelper.getSourceParam(mActivityInterface.getActivity());
            }
            req.setRef(SourceStatisticsHelper.addSourcePrefixIfNeed(source, ref));
            mProcessor.sendRequest(req);
        } else {
            MvLog.error(this, "processor not started for %s", mActivityInterface);
        }
    }

    public RequestParamUtil requestParamUtil() {
        return mProcessor.getParamUtil();
    }

    public void onAccountChange(boolean add) {
        // The add flag is ignored; the activity finishes for both account adds and removals.
        mActivityInterface.finish();
    }

    public void onNetworkEvent(NetworkEvent event) {
        mModelInterface.onNetworkEvent(event);
    }

    public void onOtherEvent(Command cmd) {
        mModelInterface.onOtherEvent(cmd);
    }

    protected void updateTimeStamp(String what) {
        updateTimeStamp(what, true);
    }

    /**
     * onCreate at time 1000 logs no elapsed value and stores 1000. onResume at 1250 logs "elapsed
     * 250 ms" and resets the stamp to 0, so a second onResume logs no elapsed value.
     */
    protected void updateTimeStamp(String what, boolean restart) {
        long now = System.currentTimeMillis();
        MvLog.debug("performance", "" + getStatisNameParam() + ", " + what
                + (mTimeStamp > 0 ? ", elapsed " + (now - mTimeStamp) + " ms" : ""));

        if (restart) {
            mTimeStamp = now;
        } else {
            mTimeStamp = 0;
        }
    }

    /**
     * Being static, it holds only the listener and not the enclosing ModelDelegate.
     */
    private static class ActivityVipProcessor extends VipProcessor {
        private final ModelResultListener mCallback;

        ActivityVipProcessor(ModelResultListener act) {
            this.mCallback = act;
        }

        @Override
        public void onAccountChange(boolean add) {
            MvLog.debug(this, "onAccountChange, add = %s, mCallback = %s", add, mCallback);
            if (mCallback != null) {
                mCallback.onAccountChange(add);
            }
        }

        @Override
        public void onResult(RequestType type, String extra, VipResponse result,
                Object... requestParams) {

            MvLog.verbose(this, "onResult, type = %s, mCallback = %s", type, mCallback);

            // Results of ignored types never reach the listener.
            if (null != mCallback && !RequestType.isIgnoredResultType(type)) {
                mCallback.onHandleResult(type, result, requestParams);
            }
        }

        @Override
        public void onNetworkEvent(NetworkEvent event) {
            MvLog.debug(this, "onNetworkEvent, event = %s, mCallback = %s", event, mCallback);
            if (mCallback != null) {
                mCallback.onNetworkEvent(event);
            }
        }

        @Override
        public void onOtherEvent(Command cmd) {
            MvLog.verbose(this, "onOtherEvent, cmd = %s", cmd);
            if (mCallback != null) {
                mCallback.onOtherEvent(cmd);
            }
        }
    }

}
