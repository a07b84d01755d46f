/*
 * Converts the string arguments of a RequestData between plain text and a compressed form marked
 * by the ZIP_TYPE prefix, and reads and writes a Message payload through VipMessageUtils. packArgs
 * compresses each argument that JsonParser accepts as JSON and prepends the prefix. unpackArgs
 * strips the prefix and decompresses. Both go through forEachArgs, which rewrites req.args in
 * place and leaves non-string elements untouched.
 */
package com.xiaomi.vip.utils;

import android.os.Message;

import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.ui.web.RequestData;

import miui.vip.VipMessageUtils;

/**
 * Common methods to handle the sub message data and to pack or unpack the string arguments of a request.
 */
public class VipSubMessageUtils {

    static final String KEY_VALUE = "value";
    static final String ZIP_TYPE = "vip-zip/";

    private VipSubMessageUtils() {
    }

    /**
     * A null data is skipped, so whatever payload the message already carries stays as it is.
     */
    public static void setData(Message msg, Object data) {
        if (data != null) {
            VipMessageUtils.setData(msg, data);
        }
    }

    public static String getData(Message msg) {
        final Object data = VipMessageUtils.getValueFrom(msg);
        // An absent or non-string payload yields an empty string rather than null, so callers can
        // use the result directly.
        return data instanceof String ? (String) data : "";
    }

    public static void unpackArgs(RequestData req) {
        forEachArgs(req, sUnpackHandler);
    }

    public static void packArgs(RequestData req) {
        forEachArgs(req, sPackHandler);
    }

    /**
     * Null elements fail the instanceof test and are left as null; only String elements are
     * replaced, at the same index.
     */
    private static void forEachArgs(RequestData req, IStringArgHandler handler) {
        if (req == null || req.args == null) {
            return;
        }

        for (int i=0; i<req.args.length; i++) {
            final Object arg = req.args[i];
            if (arg instanceof String) {
                req.args[i] = handler.handleStringArg((String) arg);
            }
        }
    }

    private static final IStringArgHandler sUnpackHandler = new IStringArgHandler() {
        @Override
        public Object handleStringArg(String arg) {
            // Only prefixed strings are touched; for example "vip-zip/abc" has the prefix stripped
            // and "abc" is passed to decompressData, while plain strings come back unchanged.
            return arg.startsWith(ZIP_TYPE) ?
                    CompressUtils.decompressData(arg.substring(ZIP_TYPE.length())) :
                    arg;
        }
    };

    private static final IStringArgHandler sPackHandler = new IStringArgHandler() {
        @Override
        public Object handleStringArg(String arg) {
            // Only strings that JsonParser accepts are compressed, so non-JSON text travels as is
            // and unpacking leaves it alone because it lacks the prefix.
            return JsonParser.isJsonValid(arg) ?
                    (ZIP_TYPE + CompressUtils.compressData(arg)) :
                    arg;
        }
    };

    interface IStringArgHandler {
        Object handleStringArg(String arg);
    }
}
