/*
 * Holds one request's type and positional argument array and reads values from it by parameter
 * name through the ParamConfig registered for that type in RequestBuilder.PARAM_MAP. setData must
 * run before any getter; RequestBuilder.build calls it, then getNamedParams, or getPhoneLevelList
 * for PHONE_LIST.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;

import java.util.ArrayList;
import java.util.List;

public class RequestParamUtil {
    private static final String TAG = "RequestParamUtil";

    private RequestType mType;
    private Object[] mParams;

    public RequestParamUtil() {
        super();
    }

    /**
     * The varargs array is stored as given, not copied; when build passes VipRequest.getParams,
     * the stored array is that same array object.
     */
    public void setData(final RequestType type, Object...requestParams) {
        this.mType = type;
        this.mParams = requestParams;
    }

    /**
     * Returns an empty array, never null, when there are no arguments or the type has no PARAM_MAP
     * entry.
     */
    public String[] getNamedParams(){
        if (ContainerUtil.hasData(mParams)) {
            final ParamConfig config = RequestBuilder.PARAM_MAP.get(mType);
            if (config != null) {
                MvLog.debug(TAG, "getNamedParams, type = %s, config = %s", mType, config);
                return config.getNamedParamArray(mType, mParams);
            }
        }
        return new String[]{};
    }

    /**
     * 0 means no task id: either the type has no config or getParamByName gave null.
     */
    public long getTaskId() {
        final ParamConfig config = RequestBuilder.PARAM_MAP.get(mType);
        if (config != null) {
            final Long result = config.getParamByName(RequestBuilder.PARAM_TASK_ID, Long.class, mParams);
            if (result != null) {
                return result;
            }
        }
        return 0L;
    }

    /**
     * Same lookup as getTaskId, reading the taskid argument.
     */
    public long getStatisticTaskId() {
        final ParamConfig config = RequestBuilder.PARAM_MAP.get(mType);
        if (config != null) {
            final Long result = config.getParamByName(RequestBuilder.PARAM_TASK_ID, Long.class, mParams);
            if (result != null) {
                return result;
            }
        }
        return 0L;
    }

    public String getPhoneLevelRequestId() {
        final ParamConfig config = RequestBuilder.PARAM_MAP.get(mType);
        if (config != null) {
            return config.getParamByName(RequestBuilder.PARAM_REQUEST_ID, String.class, mParams);
        }
        return null;
    }

    /**
     * Falls back to an empty list only when the type has no PARAM_MAP entry; otherwise the value
     * from getParamByName is returned unchanged.
     */
    public List<String> getPhoneLevelList() {
        final ParamConfig config = RequestBuilder.PARAM_MAP.get(mType);
        if (config != null) {
            return config.getParamByName(RequestBuilder.PARAM_PHONE_LIST, List.class, mParams);
        }
        return new ArrayList<String>(0);
    }

    public long getGroupId() {
        final ParamConfig config = RequestBuilder.PARAM_MAP.get(mType);
        if (config != null) {
            final Long result = config.getParamByName(RequestBuilder.PARAM_GROUP_ID, Long.class, mParams);
            if (result != null) {
                return result;
            }
        }
        return 0L;
    }
}
