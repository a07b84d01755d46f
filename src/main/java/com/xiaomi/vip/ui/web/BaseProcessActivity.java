/*
 * Base activity for web pages that learns, through a messenger client, which activity was on top
 * before it and uses that to decide where back navigation goes. onCreate asks for user info and
 * reads the ActivityOnBack extra. onResume and onStop register and remove the delegate as top
 * activity and send a matching pair of messages. Responses arrive in onResponse: type 0 carries
 * register info (previous top activity, its task id, user id and default page), and type 3 carries
 * request results, of which user info recolors the action bar.
 */
package com.xiaomi.vip.ui.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.xiaomi.vip.R;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.UserInfo;
import com.xiaomi.vip.service.RegisterInfo;
import com.xiaomi.vip.service.WebActDelegate;
import com.xiaomi.vip.ui.indexpage.IndexPageActivity;
import com.xiaomi.vip.utils.AccountHelper;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.IndexPageUtils;
import com.xiaomi.vip.utils.IntentParser;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.StringUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.util.concurrent.atomic.AtomicReference;

import miui.app.ActionBar;
import miui.app.Activity;

public abstract class BaseProcessActivity extends Activity implements IResponseListener {

    /**
     * Shared by every instance; holds the default URL from the latest register response.
     */
    static AtomicReference<String> sDefaultTaskPage = new AtomicReference<>();
    /**
     * Activities that are never relaunched on back, although this task is still moved to the back.
     */
    private static final String[] NOT_RETURN_ACTS = {WebActDelegate.class.getName(), IndexPageActivity.class.getName()};

    VipMessengerClient mMsgClient = new VipMessengerClient(this);
    WebActDelegate mDelegate = new WebActDelegate(this);

    /**
     * Set from register info; null here means no previous activity is known.
     */
    String mPrevTopAct;
    /**
     * Task id of that previous activity; 0 when unknown.
     */
    int mPrevTopTaskId;
    String mActOnBack;
    boolean mIsDestroyed;
    boolean mIsShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar bar = getActionBar();
        if (bar != null) {
            // User info is requested only when there is an action bar, since the reply is used
            // only to color it.
            mMsgClient.requestData(RequestType.USER_INFO.name());
        }

        mActOnBack = IntentParser.getStringParam(getIntent(), "ActivityOnBack");
    }

    @Override
    protected void onResume() {
        mIsShown = true;
        VipModel.setTopAct(mDelegate);
        // Paired with the (4, 0, 0) message sent from onStop.
        mMsgClient.sendSimpleMsg(4, 1, 0);
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        VipModel.removeTopAct(mDelegate);
        mMsgClient.sendSimpleMsg(4, 0, 0);
        mIsShown = false;
    }

    @Override
    public void onBackPressed() {
        if (!toPrevTopAct()) {
            super.onBackPressed();
        }
    }

    protected void toIndexAct() {
        IndexPageUtils.showIndexPageNatively(this, true);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        finish();
    }

    /**
     * Returns true when it handled back itself. If the recorded previous activity is in another
     * task and is not WebActDelegate, it is relaunched in a new task unless listed in
     * NOT_RETURN_ACTS; this task then moves to the back and the activity finishes. In the same
     * task it only finishes. With nothing recorded, isNeedBackToIndex decides whether the index
     * page is shown.
     */
    protected boolean toPrevTopAct() {
        boolean toPrev;
        if (StringUtils.hasData(mPrevTopAct)) {
            if (!StringUtils.equals(mPrevTopAct, WebActDelegate.class.getName()) && mPrevTopTaskId != getTaskId()) {
                if (!ContainerUtil.contains(NOT_RETURN_ACTS, mPrevTopAct)) {
                    Intent intent = new Intent();
                    intent.setClassName("com.xiaomi.vip", mPrevTopAct);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                moveTaskToBack(true);
            }

            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            toPrev = true;
        } else if (isNeedBackToIndex()) {
            toIndexAct();
            toPrev = true;
        } else {
            toPrev = false;
        }

        return toPrev;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMsgClient.onDestroy();
        mIsDestroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return mIsDestroyed;
    }

    public boolean isShown() {
        return mIsShown;
    }

    /**
     * Has a side effect: a set ActivityOnBack action is started with CLEAR_TOP and the result is
     * false. If no activity matches, the warning is logged and the normal check runs, returning
     * true when no previous activity or task id is known.
     */
    protected boolean isNeedBackToIndex() {
        boolean isNeedBackToIndex = true;

        if (ContainerUtil.hasData(mActOnBack)) {
            try {
                Intent it = new Intent(mActOnBack);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                VipUtils.startActivity(this, it, false);
                isNeedBackToIndex = false;
            } catch (ActivityNotFoundException e) {
                MvLog.warn(this, "onDetailActClose, target of action on back pressed not found, %s", e);
            }

        }

        if (isNeedBackToIndex) {
            isNeedBackToIndex = StringUtils.isEmpty(mPrevTopAct) || mPrevTopTaskId == 0;
        }

        return isNeedBackToIndex;
    }

    protected boolean isActivityDestroyed() {
        return mIsDestroyed;
    }

    protected void setActionBarBgColor(int userLevel) {
        ActionBar bar = getActionBar();
        int color = VipUtils.getTabColorValue(this, userLevel);
        if (bar != null) {
            ColorDrawable drawable = new ColorDrawable(color);
            bar.setBackgroundDrawable(drawable);
        }
    }

    @Override
    public void onResponse(int type, ResponseData res) {
        switch (type) {
            case 0: {
                // A reply that fails to parse clears the previous-activity info, so back falls
                // through to the index-page check.
                RegisterInfo regInfo = JsonParser.parseJsonObject(res.getJson(), RegisterInfo.class);
                if (regInfo != null) {
                    mPrevTopAct = regInfo.topActClass;
                    mPrevTopTaskId = regInfo.actTaskId;
                    AccountHelper.setCurUserId(regInfo.curUserId);
                    sDefaultTaskPage.set(regInfo.defaultUrl);
                    if (mIsShown) {
                        // in one process the service's register made its own delegate the top one
                        VipModel.setTopAct(mDelegate);
                    }
                } else {
                    mPrevTopAct = null;
                    mPrevTopTaskId = 0;
                }
                break;
            }

            case 3: {
                // Only user info is handled; other request results are ignored here.
                if (StringUtils.equals(res.req.type, RequestType.USER_INFO.name())) {
                    UserInfo userInfo = JsonParser.parseJsonObject(res.getJson(), UserInfo.class);
                    if (userInfo != null) {
                        setActionBarBgColor(userInfo.level);
                    }
                }
                break;
            }
        }
    }
}
