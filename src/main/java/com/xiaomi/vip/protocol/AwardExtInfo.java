/*
 * Extends task extension data with award display fields: a url, a copy flag, dialog texts, button
 * texts and a hide flag. Parcel support carries only four inherited fields, app, appVersionFrom,
 * appVersionTo and extrasInJson, in a fixed order. Every field declared in this class therefore
 * comes back at its default after a Parcel round trip.
 */
package com.xiaomi.vip.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AwardExtInfo extends TaskExtInfo implements Parcelable, Serializable {

    /**
     * 与链接相关
     */
    public String url = "";

    /**
     * 是否需要拷贝
     */
    public boolean copy = true;
    public String topColor;

    /**
     * 对话框
     */
    public String dlgTitle;
    public String dlgMsg;

    /**
     * 取消
     */
    public String dlgCancel;
    /**
     * 确定
     */
    public String dlgOk;

    public String markedBtnText;
    public String unMarkedBtnText;
    public int hideBtn;

    public AwardExtInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, string, int, int, string; changing one side
     * without the other misreads every later value.
     */
    public AwardExtInfo(Parcel in) {
        app = in.readString();
        appVersionFrom = in.readInt();
        appVersionTo = in.readInt();
        extrasInJson = in.readString();
    }

    public static final Creator<AwardExtInfo> CREATOR = new Creator<AwardExtInfo>() {
        @Override
        public AwardExtInfo createFromParcel(Parcel in) {
            return new AwardExtInfo(in);
        }

        @Override
        public AwardExtInfo[] newArray(int size) {
            return new AwardExtInfo[size];
        }
    };

    public String getPkgName() {
        return app;
    }

    public String getUrl() {
        return url;
    }

    public String getHtml() {
        return html;
    }

    private static final long serialVersionUID = -7321478103707363725L;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor, which reads these four values in this
        // same order.
        dest.writeString(app);
        dest.writeInt(appVersionFrom);
        dest.writeInt(appVersionTo);
        dest.writeString(extrasInJson);
    }
}
