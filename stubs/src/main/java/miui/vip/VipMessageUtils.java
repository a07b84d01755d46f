// Stand-in for the system vip SDK class miui.vip.VipMessageUtils: the Message payload helpers this app calls.
package miui.vip;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class VipMessageUtils {
    private static final String KEY_VALUE = "value";
    private static final String KEY_REQUEST_ID = "requestId";
    private static final String KEY_CODE = "code";
    private static final String KEY_ERR_MSG = "errMsg";

    /**
     * The value kept in the message by {@link #setData}, or null.
     */
    public static Object getValueFrom(Message msg) {
        Bundle data = msg.peekData();
        if (data == null) {
            return null;
        }
        data.setClassLoader(VipMessageUtils.class.getClassLoader());
        return data.get(KEY_VALUE);
    }

    /**
     * Keeps a String, String[], list of parcelables, Parcelable or Serializable value in the message.
     */
    public static void setData(Message msg, Object value) {
        put(msg.getData(), KEY_VALUE, value);
    }

    /**
     * Null when code is 0 (no error), else a bundle carrying code, errMsg and value.
     */
    public static Object makeErrData(int code, Object value, String errMsg) {
        if (code == 0) {
            return null;
        }
        Bundle err = new Bundle();
        err.putInt(KEY_CODE, code);
        err.putString(KEY_ERR_MSG, errMsg);
        put(err, KEY_VALUE, value);
        return err;
    }

    public static void setRequestId(Message msg, String requestId) {
        msg.getData().putString(KEY_REQUEST_ID, requestId);
    }

    @SuppressWarnings("unchecked")
    private static void put(Bundle b, String key, Object value) {
        if (value == null || value instanceof String) {
            b.putString(key, (String) value);
        } else if (value instanceof String[]) {
            b.putStringArray(key, (String[]) value);
        } else if (value instanceof ArrayList) {
            b.putParcelableArrayList(key, (ArrayList<? extends Parcelable>) value);
        } else if (value instanceof Parcelable) {
            b.putParcelable(key, (Parcelable) value);
        } else if (value instanceof Serializable) {
            b.putSerializable(key, (Serializable) value);
        } else {
            b.putString(key, String.valueOf(value));
        }
    }
}
