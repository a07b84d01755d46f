// Stand-in for the MIUI platform class miui.vip.VipMessageUtils: only the members this app calls.
package miui.vip;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

/**
 * Carries a message's payload under the Bundle key "value" (a String or a String[]).
 */
public class VipMessageUtils {

    public static final String KEY_VALUE = "value";
    public static final String KEY_REQUEST_ID = "requestId";

    public static Object getValueFrom(Message msg) {
        Bundle data = msg != null ? msg.peekData() : null;
        return data != null ? data.get(KEY_VALUE) : null;
    }

    public static void setData(Message msg, Object value) {
        Bundle data = msg.getData();
        if (value instanceof String[]) {
            data.putStringArray(KEY_VALUE, (String[]) value);
        } else {
            data.putString(KEY_VALUE, value != null ? value.toString() : null);
        }
        msg.setData(data);
    }

    /**
     * The payload of a failed reply: the value and the error message; null when there is no error.
     */
    public static Object makeErrData(int code, Object value, String errMsg) {
        return code == 0 && TextUtils.isEmpty(errMsg) ? null : new String[]{String.valueOf(value), errMsg};
    }

    public static void setRequestId(Message msg, String requestId) {
        msg.getData().putString(KEY_REQUEST_ID, requestId);
    }
}
