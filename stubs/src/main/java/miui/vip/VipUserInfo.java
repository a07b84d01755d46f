// Stand-in for the system vip SDK class miui.vip.VipUserInfo: the fields this app fills.
package miui.vip;

import android.os.Parcel;
import android.os.Parcelable;

public class VipUserInfo implements Parcelable {
    public long userId;
    public int level;
    public long score;
    public long scoreToNextLevel;
    public long totalScore;
    public long todayScore;
    public int dailyTaskLimit;
    public int todayCompleteTaskCount;
    public String timezone;
    public String levelTxt;
    public String taskTxt;
    public String badgeTxt;
    public long registerTime;
    public int hasNewAwards;

    public static final Creator<VipUserInfo> CREATOR = new Creator<VipUserInfo>() {
        @Override
        public VipUserInfo createFromParcel(Parcel in) {
            VipUserInfo info = new VipUserInfo();
            info.userId = in.readLong();
            info.level = in.readInt();
            info.score = in.readLong();
            info.scoreToNextLevel = in.readLong();
            info.totalScore = in.readLong();
            info.todayScore = in.readLong();
            info.dailyTaskLimit = in.readInt();
            info.todayCompleteTaskCount = in.readInt();
            info.timezone = in.readString();
            info.levelTxt = in.readString();
            info.taskTxt = in.readString();
            info.badgeTxt = in.readString();
            info.registerTime = in.readLong();
            info.hasNewAwards = in.readInt();
            return info;
        }

        @Override
        public VipUserInfo[] newArray(int size) {
            return new VipUserInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(userId);
        dest.writeInt(level);
        dest.writeLong(score);
        dest.writeLong(scoreToNextLevel);
        dest.writeLong(totalScore);
        dest.writeLong(todayScore);
        dest.writeInt(dailyTaskLimit);
        dest.writeInt(todayCompleteTaskCount);
        dest.writeString(timezone);
        dest.writeString(levelTxt);
        dest.writeString(taskTxt);
        dest.writeString(badgeTxt);
        dest.writeLong(registerTime);
        dest.writeInt(hasNewAwards);
    }
}
