// Stand-in for the system vip SDK class miui.vip.VipAchievement: the fields this app fills.
package miui.vip;

import android.os.Parcel;
import android.os.Parcelable;

public class VipAchievement implements Parcelable {
    public long id;
    public String name;
    public String url;
    public boolean isOwned;

    public static final Creator<VipAchievement> CREATOR = new Creator<VipAchievement>() {
        @Override
        public VipAchievement createFromParcel(Parcel in) {
            VipAchievement a = new VipAchievement();
            a.id = in.readLong();
            a.name = in.readString();
            a.url = in.readString();
            a.isOwned = in.readInt() != 0;
            return a;
        }

        @Override
        public VipAchievement[] newArray(int size) {
            return new VipAchievement[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeInt(isOwned ? 1 : 0);
    }
}
