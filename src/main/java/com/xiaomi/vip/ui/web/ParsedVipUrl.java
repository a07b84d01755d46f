/*
 * Holds the result of JsUtils.parseVipUrl: for '/xiaomi_vip/call/downloads', action is 'call' and
 * path is 'downloads'.
 */
package com.xiaomi.vip.ui.web;

import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.VipUtils;

import java.util.Map;

/** A parsed vip URL: action is the first segment after /xiaomi_vip/, path is the rest, args are the query parameters. */
public class ParsedVipUrl {
    public String action;
    /**
     * Stays null when the matched path has no slash, as in the 'jsFuncRet' callback.
     */
    public String path;
    // arguments of url
    public Map<String, String> args = ContainerUtil.createMap(0);

    @Override
    public String toString() {
        return "ParsedVipUrl{" +
                "action='" + action + '\'' +
                ", path='" + path + '\'' +
                ", args=" + VipUtils.mapToString(args) +
                '}';
    }
}
