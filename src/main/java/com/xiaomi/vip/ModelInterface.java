/*
 * Contract for a model that receives lifecycle, account, network and command events and request
 * results keyed by RequestType with optional extras. It also gives callers a way to send requests
 * and to reach the parameter helper and the image loader.
 */
package com.xiaomi.vip;

import android.os.Bundle;

import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.Command;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.RequestParamUtil;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.utils.PicassoWrapper;

public interface ModelInterface {
    void onCreate(Bundle savedInstance);

    void onAccountChange(boolean isLoggedIn);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onNetworkEvent(NetworkEvent event);

    void onOtherEvent(Command event);

    void onResult(RequestType requestType, VipResponse response, Object... extra);

    void sendRequest(VipRequest request);

    RequestParamUtil requestParamUtil();

    PicassoWrapper getPicasso();
}
