/*
 * Holds one prize record: id, name, content texts, link and image, several timestamps, an
 * AwardExtInfo extension, and the ids of the owning task and group. It can travel through a
 * Parcel, where writeToParcel and readFromParcel must list fields in the same order, and it can
 * also be serialized. Only id, name, wCont, cont, five timestamps, cExt, taskName and groupId
 * cross a Parcel; cUrl, cImg, aTime, hideTitle and awardTaskId come back at their defaults.
 */
package com.xiaomi.vip.protocol;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * 用于存储奖品信息
 *
 */
public class AwardInfo implements Parcelable, IProtocol, Serializable {

    public long getSourceTaskId(){
        return awardTaskId;
    }

    public int id;
    public String name;
    public String wCont;
    public String cont;
    public String cUrl;
    public String cImg;
    public long uTime;
    public long sTime;
    public long rTime;
    public long aTime;
    public long xTime;
    public long eTime;

    public AwardExtInfo cExt;

    public boolean hideTitle;
    public long awardTaskId;//所属任务的 id

    public String taskName;

    public long groupId;

    /**
     * Reports sTime, not any of the other timestamps.
     */
    public long getTime() {
        return sTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, name, wCont, cont, sTime, eTime, rTime, uTime, xTime, cExt, taskName,
        // groupId, and it matches readFromParcel line for line; any change must be made on both
        // sides.
        dest.writeInt(id);
        // Empty or null texts are written as "", so name, wCont and cont read back as "" rather
        // than null, while taskName is written directly and keeps a null.
        writeString(dest, name);
        writeString(dest, wCont);
        writeString(dest, cont);
        dest.writeLong(sTime);
        dest.writeLong(eTime);
        dest.writeLong(rTime);
        dest.writeLong(uTime);
        dest.writeLong(xTime);
        // cExt is nested as a Parcelable with flags 0; readFromParcel rebuilds it through
        // AwardExtInfo.CREATOR, using this class's class loader.
        dest.writeParcelable(cExt, 0);
        dest.writeString(taskName);
        dest.writeLong(groupId);
    }

    private void writeString(Parcel dest, String value) {
        dest.writeString(TextUtils.isEmpty(value) ? "" : value);
    }

    /**
     * Static factory used by CREATOR; it builds a fresh instance rather than filling an existing
     * one.
     */
    public static AwardInfo readFromParcel(Parcel source) {
        AwardInfo award = new AwardInfo();
        award.id = source.readInt();
        award.name = source.readString();
        award.wCont = source.readString();
        award.cont = source.readString();
        award.sTime = source.readLong();
        award.eTime = source.readLong();
        award.rTime = source.readLong();
        award.uTime = source.readLong();
        award.xTime = source.readLong();
        award.cExt = source.readParcelable(AwardInfo.class.getClassLoader());
        award.taskName = source.readString();
        award.groupId = source.readLong();
        return award;
    }

    public static Creator<AwardInfo> CREATOR = new Creator<AwardInfo>() {
        @Override
        public AwardInfo createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public AwardInfo[] newArray(int size) {
            return new AwardInfo[size];
        }
    };

    private static final long serialVersionUID = -3268490103978876615L;

    @Override
    public String toString() {
        return "AwardInfo{" +
                "id=" + id +
                ", aTime=" + aTime +
                ", name='" + name + '\'' +
                ", wCont='" + wCont + '\'' +
                ", cont='" + cont + '\'' +
                ", sTime=" + sTime +
                ", eTime=" + eTime +
                ", rTime=" + rTime +
                ", uTime=" + uTime +
                ", xTime=" + xTime +
                ", cUrl='" + cUrl + '\'' +
                ", cImg='" + cImg + '\'' +
                ", cExt=" + cExt +
                ", awardTaskId=" + awardTaskId +
                ", hideTitle=" + hideTitle +
                ", taskName='" + taskName + '\'' +
                ", groupId=" + groupId +
                '}';
    }
}
