/*
 * Holds a snapshot of the top activity's class name and task id, the current user id, and a
 * default task page URL.
 */
package com.xiaomi.vip.service;

import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.IProtocol;
import com.xiaomi.vip.protocol.SysConfig;
import com.xiaomi.vip.ui.ActivityInterface;
import com.xiaomi.vip.utils.StringUtils;

public class RegisterInfo implements IProtocol {
    public String topActClass;
    public int actTaskId;
    public String curUserId;
    public String defaultUrl;

    public RegisterInfo() {
    }

    public RegisterInfo(ActivityInterface topAct, String userId) {
        // With a null activity, topActClass stays null and actTaskId stays 0.
        if (topAct != null) {
            topActClass = topAct.getClass().getName();
            actTaskId = topAct.getTaskId();
        }
        curUserId = userId;

        // Fall back to the built-in task page when the server config has none
        final String defaultUrl0 = "http://vip_assets/task.html?target=default_task";
        SysConfig config = VipModel.getSysConfig();
        // A config whose defaultTaskPage is empty or missing counts as having none.
        if (config != null && !StringUtils.isEmpty(config.defaultTaskPage)) {
            defaultUrl = config.defaultTaskPage;
        } else {
            defaultUrl = defaultUrl0;
        }
    }

    @Override
    public String toString() {
        // defaultUrl is left out of the string form.
        return "RegisterInfo{" +
                "topActClass='" + topActClass + '\'' +
                ", actTaskId=" + actTaskId +
                ", curUserId='" + curUserId + '\'' +
                '}';
    }
}
