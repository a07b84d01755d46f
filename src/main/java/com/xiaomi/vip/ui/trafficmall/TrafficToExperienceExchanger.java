/*
 * Runs the dialog flow that trades a traffic-pieces task for a data top-up sent to one of the
 * user's phone numbers. exchange resolves the suite, then either opens a picker of the task's
 * numbers or goes straight to confirmation with the first number. The picker feeds its choice into
 * the same confirmation step. Confirmation builds its text from the task, the suite extension or a
 * built-in template, and only its OK button sends the CONVERT_TRAFFIC_INTO_EXPERIENCE request
 * through the activity. The suite field is shared state that the dialog callbacks read later, so
 * it is resolved before any dialog opens.
 */
package com.xiaomi.vip.ui.trafficmall;

import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.PhoneNumberInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TaskExtInfo;
import com.xiaomi.vip.protocol.TrafficPiecesElemInfo;
import com.xiaomi.vip.protocol.TrafficPiecesExtInfo;
import com.xiaomi.vip.protocol.TrafficPiecesSuite;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;

public class TrafficToExperienceExchanger {

    /**
     * Last-resort confirmation template, used by getTemplateData only when neither the task
     * extension nor the suite extension has a non-empty one.
     */
    public static final String DEFAULT_EXCHANGE_TEMPLATE = "PISCES兑换<color value='#ff5816'>SERVICEPROVIDER</color>QUANTITY流量充值给PHONENUMBER";
    /**
     * Suite whose clientExtension supplies titles, templates and button texts; it is set by the
     * caller or filled from the model cache on the first exchange, and kept for later calls.
     */
    private TrafficPiecesSuite mTrafficPisces;

    public void setTrafficPisces(TrafficPiecesSuite pisces) {
        mTrafficPisces = pisces;
    }

    public void exchange(final BaseActivity activity, final TrafficPiecesElemInfo trafficPiecesElemInfo) {
        // A suite pulled from the cache here stays in the field, so later exchanges skip this
        // lookup.
        if (mTrafficPisces == null) {
            //maybe the caller has not set a traffic task package, we need to get the tasks from cache
            mTrafficPisces = VipModel.getTrafficPisces();
        }
        if (mTrafficPisces == null) {
            MvLog.error(this, "TrafficPiscesSuite must be set for exchange");
            return;
        }

        final PhoneNumberInfo phoneNumInfo;
        // A task that needs a choice goes to the picker; otherwise the first listed number is
        // confirmed with no back button. When no choice is needed and there are no numbers,
        // nothing is shown.
        if (trafficPiecesElemInfo.needChoosePhoneNumber()) {
            askUserForPhoneNumber(activity, trafficPiecesElemInfo);
        } else if (ContainerUtil.getSize(trafficPiecesElemInfo.userPhoneInfoList) >= 1) {
            phoneNumInfo = trafficPiecesElemInfo.userPhoneInfoList[0];
            askUserForConfirmation(activity, mTrafficPisces.clientExtension, trafficPiecesElemInfo, phoneNumInfo, false);
        }
    }

    /**
     * The phone number falls back from the chosen one to the first listed number and then to an
     * empty string, so the request is always sent with (taskId, phoneNum).
     */
    private void sendExchangeRequest(BaseActivity activity, final TrafficPiecesElemInfo trafficPiecesElemInfo, String chosenPhoneNumber) {
        final String phoneNum;
        if (ContainerUtil.hasData(chosenPhoneNumber)) {
            phoneNum = chosenPhoneNumber;
        } else if (ContainerUtil.getSize(trafficPiecesElemInfo.userPhoneInfoList) >= 1) {
            phoneNum = trafficPiecesElemInfo.userPhoneInfoList[0].phoneNum;
        } else {
            phoneNum = "";
        }
        final long taskId = trafficPiecesElemInfo.id;
        MvLog.info(this, "exchange=%s, phoneNum=%s, task id=%s", trafficPiecesElemInfo, phoneNum, taskId);

        VipRequest req = VipRequest.buildRequest(RequestType.CONVERT_TRAFFIC_INTO_EXPERIENCE).setParams(taskId, phoneNum);
        activity.sendRequest(req);
    }

    private void askUserForPhoneNumber(final BaseActivity activity, final TrafficPiecesElemInfo trafficPiecesElemInfo) {
        SingleChoiceDialog singleCHoiceDlg = new SingleChoiceDialog();
        // Labels keep the order of userPhoneInfoList, so the dialog's selected position indexes
        // straight back into that array.
        CharSequence[] phoneNums = new CharSequence[ContainerUtil.getSize(trafficPiecesElemInfo.userPhoneInfoList)];
        for (int i = 0, len = phoneNums.length; i < len; i++) {
            phoneNums[i] = trafficPiecesElemInfo.userPhoneInfoList[i].phoneNum;
        }
        singleCHoiceDlg.setOnChoiceListener(new SingleChoiceDialog.OnChoiceListener() {
            @Override
            public void onSelected(int position) {
                // Guards against a position outside the list; a bad pick is logged and the flow
                // stops without a dialog.
                if (ContainerUtil.isOutOfBound(position, trafficPiecesElemInfo.userPhoneInfoList)) {
                    MvLog.error(this, "%s is out of bound %s", position, ContainerUtil.getSize(trafficPiecesElemInfo.userPhoneInfoList));
                    return;
                }

                PhoneNumberInfo phoneNumInfo = trafficPiecesElemInfo.userPhoneInfoList[position];
                // Passes true so the confirmation shows a back button that reopens this picker.
                askUserForConfirmation(activity, mTrafficPisces.clientExtension, trafficPiecesElemInfo, phoneNumInfo, true);
            }
        });
        // Falls back to an empty title unless the suite extension has a chooseNumberTitle.
        String title = "";
        if (mTrafficPisces != null && mTrafficPisces.clientExtension != null) {
            if (ContainerUtil.hasData(mTrafficPisces.clientExtension.chooseNumberTitle)) {
                title = mTrafficPisces.clientExtension.chooseNumberTitle;
            }
        }
        singleCHoiceDlg.show(activity, title, phoneNums);
    }

    private void askUserForConfirmation(final BaseActivity activity, TrafficPiecesExtInfo extInfo, final TrafficPiecesElemInfo trafficPiecesElemInfo, final PhoneNumberInfo phoneNumberInfo, boolean showPreviousBtn) {
        ExchangeMessageInfo exchangeMessageInfo = getTemplateData(extInfo, trafficPiecesElemInfo);
        // With no template the flow ends silently and no request is sent.
        if (exchangeMessageInfo == null || ContainerUtil.isEmpty(exchangeMessageInfo.messageTemplate)) {
            return;
        }

        ExchangeDialog dlg = new ExchangeDialog();
        dlg.setOnExchangeClickListener(new ExchangeDialog.OnExchangeClickListener() {
            @Override
            public void onOK() {
                // Only confirming sends the request, using the number this dialog was opened with.
                sendExchangeRequest(activity, trafficPiecesElemInfo, phoneNumberInfo.phoneNum);
            }

            @Override
            public void onGoToPreviousStep() {
                askUserForPhoneNumber(activity, trafficPiecesElemInfo);
            }
        });
        dlg.show(activity, trafficPiecesElemInfo, exchangeMessageInfo, phoneNumberInfo, showPreviousBtn);
    }

    /**
     * The message template and title travel as a pair: task extension first, then suite extension,
     * then the default template with no title. For example, a task without a template inside a
     * suite with template X and title T yields X and T. htmlTemplate has its own task-then-suite
     * chain and stays null if both lack it. Button texts come only from the suite.
     */
    private ExchangeMessageInfo getTemplateData(TrafficPiecesExtInfo root, TrafficPiecesElemInfo trafficPiecesElemInfo) {
        TaskExtInfo taskExt = trafficPiecesElemInfo.cExt;
        ExchangeMessageInfo ret = new ExchangeMessageInfo();
        if (taskExt != null && ContainerUtil.hasData(taskExt.exchangeMessageTemplate)) {
            //here we get template from the task
            ret.messageTemplate = taskExt.exchangeMessageTemplate;
            ret.title = taskExt.exchangeTitle;
        }
        if (root != null && ContainerUtil.isEmpty(ret.messageTemplate) && ContainerUtil.hasData(root.exchangeMessageTemplate)) {
            //if the task doesn't define template, get the default template from the suite extension
            ret.messageTemplate = root.exchangeMessageTemplate;
            ret.title = root.exchangeTitle;
        }
        if (ContainerUtil.isEmpty(ret.messageTemplate)) {
            //final, use the template hard coded for fail safe
            MvLog.warn(this, "empty template");
            ret.messageTemplate = DEFAULT_EXCHANGE_TEMPLATE;
        }
        if (trafficPiecesElemInfo != null && ContainerUtil.hasData(trafficPiecesElemInfo.htmlTemplate)) {
            //here we get template from the task
            ret.htmlTemplate = trafficPiecesElemInfo.htmlTemplate;
        } else if (root != null && ContainerUtil.hasData(root.htmlTemplate)) {
            //if the task doesn't define template, get the default template from the suite extension
            ret.htmlTemplate = root.htmlTemplate;
        }

        if (root != null) {
            ret.positiveBtnText = root.positiveBtnText;
            ret.neutralBtnText = root.neutralBtnText;
        }
        return ret;
    }

    /**
     * Plain holder of the resolved texts handed to ExchangeDialog.
     */
    static class ExchangeMessageInfo {
        String messageTemplate;
        String htmlTemplate;
        String title;
        String positiveBtnText;
        String neutralBtnText;
    }

}
