// Stand-in for the system vip SDK class miui.vip.VipPhoneLevel: the fields this app fills.
package miui.vip;

import android.os.Parcel;
import android.os.Parcelable;

public class VipPhoneLevel implements Parcelable {
    public String phone;
    public String mid;
    public long midUpdateTime;
    public int level;
    public long levelUpdateTime;

    public static final Creator<VipPhoneLevel> CREATOR = new Creator<VipPhoneLevel>() {
        @Override
        public VipPhoneLevel createFromParcel(Parcel in) {
            VipPhoneLevel pl = new VipPhoneLevel();
            pl.phone = in.readString();
            pl.mid = in.readString();
            pl.midUpdateTime = in.readLong();
            pl.level = in.readInt();
            pl.levelUpdateTime = in.readLong();
            return pl;
        }

        @Override
        public VipPhoneLevel[] newArray(int size) {
            return new VipPhoneLevel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phone);
        dest.writeString(mid);
        dest.writeLong(midUpdateTime);
        dest.writeInt(level);
        dest.writeLong(levelUpdateTime);
    }
}
