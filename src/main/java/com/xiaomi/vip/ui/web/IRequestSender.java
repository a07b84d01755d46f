/*
 * Sends a request by id and type with positional args and optional name-value extras. setExtraArgs
 * demands an even count: ("a", "1") is kept, while ("a", "1", "b") throws
 * IllegalArgumentException.
 */
package com.xiaomi.vip.ui.web;

public interface IRequestSender {

    void sendRequest(String reqId, String reqType, RequestParam param);

    public class RequestParam {
        public Object[] args;
        public String[] extraArgs;

        public RequestParam(Object... argArray) {
            args = argArray;
        }

        public RequestParam setExtraArgs(String... nameValueArgs) {
            if (nameValueArgs.length % 2 != 0) {
                throw new IllegalArgumentException("RequestParam.setExtraArgs, args must be series of string pair");
            }
            extraArgs = nameValueArgs;
            return this;
        }
    }
}
