/*
 * Extends the shared extension record with a prompt message and two button labels, so a prompt
 * carries the same app, action and download data as any other extension.
 */
package com.xiaomi.vip.protocol;

public class BasicPromptExtInfo extends ExtInfo {
    public String message;
    public String linkBtnText;
    public String positiveBtnText;

    @Override
    public String toString() {
        // Reads the inherited fields directly, then appends the three prompt strings; a null
        // string prints as null inside its quotes.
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
