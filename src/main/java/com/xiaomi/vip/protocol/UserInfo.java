/*
 * Holds the user figures as public fields, which JsonParser fills from JSON keys of the same
 * names, and copies them across processes through writeToParcel and CREATOR.
 */
package com.xiaomi.vip.protocol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The current user's level, scores and daily task counts (USER_INFO); handed to other apps as a
 * parcelable.
 */
public class UserInfo implements IProtocol, Parcelable {
    /**
     * Field names such as sToNextL, tScore and dTaskN are the JSON keys themselves, so renaming
     * one changes the key it reads unless a ProtocolField annotation keeps the name.
     */
    public long userId;
    public int level;
    public long score;
    public long sToNextL;
    public long tScore;
    public long today;
    public int dTaskN;
    public int todayTaskN;
    public String timezone;
    public String levelTxt;
    public String taskTxt;
    public String badgeTxt;
    public long registerTime;
    public int hasNewAwards;

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            // Reads the fourteen fields in the same order and widths as writeToParcel: six longs,
            // four ints and four strings, interleaved as written.
            UserInfo info = new UserInfo();
            info.userId = in.readLong();
            info.level = in.readInt();
            info.score = in.readLong();
            info.sToNextL = in.readLong();
            info.tScore = in.readLong();
            info.today = in.readLong();
            info.dTaskN = in.readInt();
            info.todayTaskN = in.readInt();
            info.timezone = in.readString();
            info.levelTxt = in.readString();
            info.taskTxt = in.readString();
            info.badgeTxt = in.readString();
            info.registerTime = in.readLong();
            info.hasNewAwards = in.readInt();
            return info;
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field must go in at the same position here and in createFromParcel, or every later
        // value is read from the wrong offset.
        dest.writeLong(userId);
        dest.writeInt(level);
        dest.writeLong(score);
        dest.writeLong(sToNextL);
        dest.writeLong(tScore);
        dest.writeLong(today);
        dest.writeInt(dTaskN);
        dest.writeInt(todayTaskN);
        dest.writeString(timezone);
        dest.writeString(levelTxt);
        dest.writeString(taskTxt);
        dest.writeString(badgeTxt);
        dest.writeLong(registerTime);
        dest.writeInt(hasNewAwards);
    }

    @Override
    public String toString() {
        // levelTxt, taskTxt, badgeTxt and registerTime are not printed.
        return "UserInfo{userId=" + userId + ", level=" + level + ", score=" + score + ", sToNextL=" + sToNextL
                + ", tScore=" + tScore + ", today=" + today + ", dTaskN=" + dTaskN + ", todayTaskN=" + todayTaskN
                + ", timezone=" + timezone + ", hasNewAwards=" + hasNewAwards + '}';
    }
}
