/*
 * Extension payload shared by buffs, dynamic items and prompts: an app identifier and name with a
 * from/to version pair, an html string, an optional action, and JSON and download extras.
 */
package com.xiaomi.vip.protocol;

import java.io.Serializable;

public class ExtInfo implements IProtocol, Serializable {
    private static final long serialVersionUID = -790750459145391010L;

    /**
     * Strings start empty and versions at zero, so a freshly constructed instance has no null in
     * these fields; action stays null until set.
     */
    public String app = "";
    public String appName = "";
    public int appVersionFrom = 0;
    public int appVersionTo = 0;
    public String html = "";
    public ExtAction action = null;
    public String extrasInJson;
    public String extraDownload;

    @Override
    public String toString() {
        return "ExtInfo{" +
                "app='" + app + '\'' +
                ", appVersionFrom=" + appVersionFrom +
                ", appVersionTo=" + appVersionTo +
                ", html='" + html + '\'' +
                ", action=" + action +
                ", extrasInJson='" + extrasInJson + '\'' +
                ", extraDownload='" + extraDownload + '\'' +
                '}';
    }
}
