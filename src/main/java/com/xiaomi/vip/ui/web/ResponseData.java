/*
 * Holds the answer to a RequestData: its JSON body, by default stored through
 * CompressUtils.compressData, plus an error message. getJson returns the data readable by
 * decompressing only when the flag records that the stored form is compressed.
 */
package com.xiaomi.vip.ui.web;

import com.xiaomi.vip.protocol.IProtocol;
import com.xiaomi.vip.utils.CompressUtils;
import com.xiaomi.vip.utils.StringUtils;

public class ResponseData implements IProtocol {
    public RequestData req;
    /**
     * Tells getJson whether json holds compressed data; it starts true before any setJson call.
     */
    private boolean mCompressed = true;
    public String json;
    public String errMsg;

    public ResponseData() {

    }

    public ResponseData(RequestData r, String data) {
        req = r;
        setJson(data);
    }

    public final void setJson(String data) {
        setJson(data, true);
    }

    public final void setJson(String data, boolean isCompress) {
        // The flag stays false whenever data has no content, even if compression was requested.
        mCompressed = StringUtils.hasData(data) ? isCompress : false;
        json = isCompress ? CompressUtils.compressData(data) : data;
    }

    public final String getJson() {
        return mCompressed ? CompressUtils.decompressData(json) : json;
    }

    @Override
    public String toString() {
        return "ResponseData{" +
                "req=" + req +
                ", mJson='" + json + '\'' +
                ", errMsg='" + errMsg + '\'' +
                '}';
    }
}
