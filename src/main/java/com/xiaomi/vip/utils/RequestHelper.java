/*
 * Builds VIP requests and sends them through a RequestSender, either only when cached data is
 * missing or stale, or unconditionally. It also builds level-list requests limited to one user
 * level.
 */
package com.xiaomi.vip.utils;

import com.xiaomi.vip.RequestSender;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.AwardTaskInfo;
import com.xiaomi.vip.protocol.RequestType;

public class RequestHelper {

	private static final String TAG = "RequestHelper";

	/**
	 * Sends when data is null or VipUtils reports the type needs an update; the return value says
	 * whether a request was sent.
	 */
	public static boolean sendRequestIfNeed(RequestSender requestSender,
			RequestType type, Object data, VipRequest request) {
		boolean sent = false;
		if (data == null || VipUtils.isNeedUpdate(type)) {
			requestSender.sendRequest(request);
			sent = true;
		}

		return sent;
	}

	public static boolean sendNoArgRequestIfNeed(RequestSender requestSender,
			RequestType type, Object data) {
		return sendRequestIfNeed(requestSender, type, data, VipRequest.buildRequest(type));
	}

	public static void sendNoArgRequestForce(RequestSender requestSender,
			RequestType lastRequestType, RequestType... dependRequestTypes) {
		VipRequest req = VipRequest.buildRequest(lastRequestType);
		for (int i = 0, n = ContainerUtil.getSize(dependRequestTypes); i < n; ++i) {
			// addDependRequest's result is assigned back to req, so each dependency is added to
			// the request that is finally sent.
			req = req.addDependRequest(true, dependRequestTypes[i]);
		}

		requestSender.sendRequest(req);
	}

	public static void sendRequestForce(RequestSender requestSender, VipRequest request) {
		requestSender.sendRequest(request);
	}
	
	public static VipRequest buildLevelListRequest() {
		int level = VipUtils.getUserLevel();
		if (level == 0) {
			MvLog.warn(TAG, "should request user info first");
		}
		return buildLevelListRequest(level);
	}
	
	public static VipRequest buildLevelListRequest(int level) {

		VipRequest vipRequest = VipRequest.buildRequest(RequestType.LEVEL_LIST);
		// Level 0 leaves the request without level parameters.
		if (level != 0) {
			vipRequest.setParams(level, level);
		} else {

			MvLog.warn(TAG, "Traffic issue, will return large level list data");
		}
		
		return vipRequest;
	}

	/**
	 * awardTaskInfo must be non-null; null is returned when its user info has no valid level, and
	 * callers must handle that.
	 */
	public static VipRequest getLevelListRequest(AwardTaskInfo awardTaskInfo) {
        VipRequest request;
        if (VipUtils.hasValidLevel(awardTaskInfo.userInfo)) {
            request = RequestHelper.buildLevelListRequest(awardTaskInfo.userInfo.level);
        } else {
            MvLog.error(TAG, "Invalid AwardTaskInfo %s", awardTaskInfo);
            request = null;
        }

        return request;
    }
}
