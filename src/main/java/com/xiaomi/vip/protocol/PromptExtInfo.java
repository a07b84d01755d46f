/*
 * Carries a prompt's message, link-button text and positive-button text on top of the fields it
 * inherits from ExtInfo. Its toString prints the inherited app, version range, html, action,
 * extras and download fields, followed by these three.
 */
package com.xiaomi.vip.protocol;

/**
 * Represent a JS prompted extra information.
 */
public class PromptExtInfo extends ExtInfo {

    public String message;
    public String linkBtnText;
    public String positiveBtnText;

    @Override
    public String toString() {
        return "PromptExtInfo{" +
                "app='" + app + '\'' +
                ", appVersionFrom=" + appVersionFrom +
                ", appVersionTo=" + appVersionTo +
                ", html='" + html + '\'' +
                ", action=" + action +
                ", extrasInJson='" + extrasInJson + '\'' +
                ", extraDownload='" + extraDownload + '\'' +
                ", message='" + message + '\'' +
                ", linkBtnText='" + linkBtnText + '\'' +
                ", positiveBtnText='" + positiveBtnText + '\'' +
                '}';
    }
}
