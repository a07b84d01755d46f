/*
 * Decides whether buffs tied to installing or uninstalling an app are currently met, by checking
 * whether that app is installed. The results are sent together in a single BUFF_ENABLED request.
 */
package com.xiaomi.vip.model;

import android.text.TextUtils;

import com.xiaomi.vip.protocol.Buff;
import com.xiaomi.vip.protocol.BuffEnabled;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.VipUtils;

import java.util.ArrayList;
import java.util.List;

public class BuffModel {

    /**
     * Buffs with other commands are skipped, and no request is sent when the list is empty or
     * nothing qualifies.
     */
    public static void reportBuffEnabledStatus(List<Buff> buffs) {
        if (ContainerUtil.hasData(buffs)) {
            List<BuffEnabled> list = new ArrayList<>();
            for (Buff buff : buffs) {
                Boolean enabled = checkBuffEnabled(buff);
                if (enabled != null) {
                    list.add(new BuffEnabled(buff.buffId, enabled));
                }
            }
            if (!list.isEmpty()) {
                VipRequest req = VipRequest.buildRequest(RequestType.BUFF_ENABLED).setParams(list);
                CommandCenter.sendSimpleRequest(req);
            }
        }
    }

    public static Boolean checkBuffEnabled(Buff buff) {
        return isToReportEnabled(buff) ? Boolean.valueOf(isBuffEnabled(buff)) : null;
    }

    /**
     * Writes the result back into buff.enabled: installed for install, not installed for
     * uninstall. With no app name, the existing value is returned unchanged.
     */
    private static boolean isBuffEnabled(Buff buff) {
        String appName = buff.clientExtension.app;
        if (!TextUtils.isEmpty(appName)) {
            boolean installed = VipUtils.isAppInstalled(appName);
            if (buff.hasCommand("install")) {
                buff.enabled = installed;
            } else if (buff.hasCommand("uninstall")) {
                buff.enabled = !installed;
            }
        }
        return buff.enabled;
    }

    private static boolean isToReportEnabled(Buff buff) {
        return buff.hasCommand("install") || buff.hasCommand("uninstall");
    }
}
