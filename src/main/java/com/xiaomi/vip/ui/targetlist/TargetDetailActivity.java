/*
 * Shows one target's detail page: a colored header with icon, name, award and finished stamp, then
 * a task list, a footer description and a take-award button. The target comes either as a
 * serialized extra or as an id from the intent; the id path triggers a forced TARGET_DETAIL
 * request. updateData redraws from mTarget whenever it changes and sets up the task logic
 * controller when it is not yet initialized. onResult stores new target data and finishes the page
 * when loading fails with no target. It also marks the page for reload when related tasks change
 * and hands every result to the task logic controller, which restores the take-award button after
 * an award request.
 */
package com.xiaomi.vip.ui.targetlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xiaomi.accountsdk.utils.EasyMap;
import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TargetInfo;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.TaskLogicController;
import com.xiaomi.vip.utils.ActivityProxyCreator;
import com.xiaomi.vip.utils.ClickFrequencyChecker;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.ImageUtils;
import com.xiaomi.vip.utils.IntentParser;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RequestHelper;
import com.xiaomi.vip.utils.StatisticsReporter;
import com.xiaomi.vip.utils.TargetUtils;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.UIConstants;
import com.xiaomi.vip.utils.UiUtils;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

/**
 * target detail page
 */
public class TargetDetailActivity extends BaseActivity {

    public static final String TARGET_ID_KEY = "targetId";

    private long mTargetId;
    private TargetInfo mTarget;
    private final ClickFrequencyChecker mClickChecker = new ClickFrequencyChecker(UIConstants.CLICK_MIN_INTERVAL);
    private TargetDetailAdapter mAdapter;
    private TaskLogicController mTaskLogicController = new TaskLogicController();
    private AccomplishedStampImageCreator mStampCreator;
    private SimpleImageLoader mImageLoader;
    private ProgressBar mLoadingView;
    private ImageView mStamp;
    private ViewGroup mHeaderContent;
    private ImageView mTargetIcon;
    private TextView mTargetName;
    private TextView mTargetAward;
    private TextView mTakeAwardBtn;
    private TextView mTargetDesc;
    private ListView mTaskListView;
    private boolean mIsDataUpdated;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.target_detail_activity);

        Intent intent = getIntent();
        // A target passed in the intent is shown at once without a request; only the id path
        // fetches the target.
        mTarget = (TargetInfo)intent.getSerializableExtra("target");
        if (mTarget == null) {
            MvLog.info(this, "parse %s id from intent %s %s",
                TARGET_ID_KEY, intent.getExtras(), intent.getDataString());
            mTargetId = IntentParser.getLongParam(intent, TARGET_ID_KEY);
            // A zero id ends the activity before any view is set up or any report is sent.
            if (mTargetId == 0) {
                finish();
                return;
            }
            // Sent before setupViews, this forced TARGET_DETAIL request is the only source of the
            // target on this path; a failed answer then finishes the activity in onResult.
            requestData();
        } else {
            mTargetId = mTarget.targetId;
        }
        mImageLoader = new SimpleImageLoader();

        // The page report carries the target id as the targetid dimension; haveCustomStatistic
        // returns true for this activity.
        EasyMap<String, String> dimens = new EasyMap<String, String>()
                .easyPut("targetid", String.valueOf(mTargetId));
        StatisticsReporter.sendPageReport(this, dimens);
        setupViews();
        updateData();
    }

    @Override
    public boolean haveCustomStatistic() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        requestIfDataChanged();
    }

    private void setupViews() {
        mTaskListView = (ListView) findViewById(R.id.task_list);
        mTaskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The adapter receives the clicked row view rather than the position, so the
                // header row's offset in list positions does not matter here.
                mAdapter.onItemClicked(view);
            }
        });

        View taskHeader = LayoutInflater.from(this).inflate(R.layout.target_detail_header, mTaskListView, false);
        mTaskListView.addHeaderView(taskHeader);
        mAdapter = new TargetDetailAdapter(this);
        mTaskListView.setAdapter(mAdapter);

        // header
        mHeaderContent = (ViewGroup) taskHeader.findViewById(R.id.item_content);
        mTargetIcon = (ImageView) taskHeader.findViewById(R.id.icon);
        mTargetName = (TextView) taskHeader.findViewById(R.id.name);
        mTargetAward = (TextView) taskHeader.findViewById(R.id.awards);
        mStamp = (ImageView) taskHeader.findViewById(R.id.stamp);
        mLoadingView = (ProgressBar) findViewById(R.id.btn_loading);
        mTakeAwardBtn = (TextView) findViewById(R.id.take_award);
        mTakeAwardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks closer together than UIConstants.CLICK_MIN_INTERVAL are dropped.
                // Otherwise the spinner replaces the button while the TASK_AWARD request for the
                // target's awardTaskId is in flight, until the task logic callback brings the
                // button back.
                if (mClickChecker.isTooFrequent()) {
                    return;
                }

                UiUtils.showOrHide(mLoadingView, true);
                UiUtils.showOrHide(mTakeAwardBtn, false);
                VipRequest request = VipRequest.buildRequest(RequestType.TASK_AWARD).setParams(mTarget.awardTaskId);
                sendRequest(request);
            }
        });

        // handle footer
        View footer = LayoutInflater.from(this).inflate(R.layout.target_detail_footer, mTaskListView, false);
        mTaskListView.addFooterView(footer);
        mTargetDesc = (TextView) footer.findViewById(R.id.desc);
    }

    private void initializeAnimationController() {
        mTaskLogicController.initialize(ActivityProxyCreator.create(this), findViewById(R.id.animation_container),
            RequestType.TASK_AWARD);
        mTaskLogicController.setTaskLogicCallback(new TaskLogicController.TaskLogicHandler() {
            @Override
            public void updateTaskWithCache(RequestType request, boolean force) {
                // After a TASK_AWARD result the spinner is hidden and the button is shown again,
                // disabled when force is true and enabled otherwise.
                if (request == RequestType.TASK_AWARD) {
                    UiUtils.showOrHide(mLoadingView, false);
                    UiUtils.showOrHide(mTakeAwardBtn, true);
                    mTakeAwardBtn.setEnabled(!force);
                }
            }
        });
    }

    private void requestIfDataChanged() {
        // Runs only after onResult has flagged related tasks as changed and the views exist; the
        // flag is cleared after the request is sent.
        if (mIsDataUpdated && mTaskListView != null) {
            requestData();
            mIsDataUpdated = false;
        }
    }

    private void requestData() {
        MvLog.debug(this, "send target detail request %s", mTargetId);
        RequestHelper.sendRequestForce(this, VipRequest.buildRequest(RequestType.TARGET_DETAIL).setParams(mTargetId));
    }

    @Override
    public void onResult(RequestType request, VipResponse response, Object... requestParams) {
        MvLog.debug(this, "TargetDetailActivity received result %s", request);
        if (!mIsDataUpdated && TaskUtils.isRelatedTasksUpdated(request, response)) {
            mIsDataUpdated = true;
        }
        // Results that arrive after the activity is destroyed change no views, but they still
        // reach the task logic controller below.
        if (!isActivityDestroyed()) {
            if (request == RequestType.TARGET_DETAIL) {
                if (response.isSuccess()) {
                    mTarget = (TargetInfo) response.value;
                    updateData();
                } else {
                    // A failed load keeps a target passed in by the intent; only the id path,
                    // which has nothing to show, finishes.
                    if (mTarget == null) {
                        MvLog.info(this, "Cannot load %s(reason %s) and no input target, quit.", Arrays.toString(requestParams), response.errMsg);
                        finish();
                    }
                }
            }
        }
        mTaskLogicController.onResult(request, response, requestParams);
    }

    private void updateData() {
        // Nothing in the header, footer or list is drawn until a target with finish rules is
        // present. The award button is enabled only for a finished target.
        if (mTarget != null && ContainerUtil.hasData(mTarget.targetFinishRules)) {
            int bgColor = TargetUtils.getBackgroundColor(mTarget);
            int fontColor = TargetUtils.calcForegroundColor(mTarget);

            mHeaderContent.setBackgroundColor(bgColor);
            drawAccomplishedIcon(mTarget);
            mTakeAwardBtn.setEnabled(TargetUtils.isFinished(mTarget));
            if (ContainerUtil.hasData(mTarget.iconUrl)) {
                mImageLoader.load(mTarget.iconUrl, mTargetIcon);
            }
            mTargetName.setText(mTarget.targetName);
            mTargetName.setTextColor(fontColor);
            // The name and award rows collapse to GONE when their text is empty.
            mTargetName.setVisibility(ContainerUtil.isEmpty(mTargetName.getText())? View.GONE : View.VISIBLE);

            mTargetAward.setText(mTarget.getAwardString());
            mTargetAward.setVisibility(ContainerUtil.isEmpty(mTargetAward.getText())? View.GONE : View.VISIBLE);

            // Without an extension description, the footer keeps its previous text.
            if (mTarget.extension != null && ContainerUtil.hasData(mTarget.extension.desc)) {
                mTargetDesc.setText(mTarget.extension.desc);
            }
            mAdapter.setData(mTarget, fontColor);
        }

        // The task logic controller is set up only while isInitialized reports false; onCreate
        // reaches this on its first updateData call.
        if (!mTaskLogicController.isInitialized()) {
            initializeAnimationController();
        }
    }

    private void drawAccomplishedIcon(final TargetInfo info) {
        // A finished target shows the stamp, recolored to the header's foreground color; otherwise
        // the stamp is hidden.
        if (TargetUtils.isFinished(info)) {
            mStamp.setVisibility(View.VISIBLE);
            final int targetColor = TargetUtils.calcForegroundColor(info);

            // The creator is built once per activity and set to replace the list_header color in
            // the target_detail_accomplished drawable.
            if (mStampCreator == null) {
                int whiteColor = MiVipAppDelegate.getApp().getResources().getColor(R.color.list_header);
                mStampCreator = new AccomplishedStampImageCreator(R.drawable.target_detail_accomplished, whiteColor);
            }
            // When the creator notifies its observers, this observer puts the creator's recolored
            // drawable into the stamp view as a bitmap.
            mStampCreator.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    mStamp.setImageBitmap(ImageUtils.drawableToBitmap(mStampCreator.getDrawable()));
                }
            });
            // Recoloring waits until the task list has finished layout. The stamp is then created
            // in targetColor whatever the success flag says.
            UiUtils.waitLayoutComplete(new UiUtils.OnLayoutCompleteListener() {
                @Override
                public void onLayoutComplete(boolean success) {
                    mStampCreator.create(TargetDetailActivity.this, targetColor);
                }
            }, mTaskListView);
        } else {
            mStamp.setVisibility(View.GONE);
        }
    }
}
