/*
 * Holds one phone's level and mid, mapped three ways from the same fields. Its public instance
 * fields become the columns of its table through ObjectTableCreater and the keys of its JSON
 * through JsonParser, while writeToParcel and CREATOR copy them in a fixed order. fromString
 * builds one from a text entry.
 */
package com.xiaomi.vip.protocol;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.xiaomi.vip.dbutils.DBColumn;
import com.xiaomi.vip.dbutils.DBTable;

/**
 * The vip level of a phone number (PHONE_LIST), stored one row per phone and handed to other apps
 * as a parcelable.
 */
@DBTable(tableName = "phone_level_table")
public class PhoneLevel implements IProtocol, Parcelable {
    /**
     * Private and static, so it becomes neither a column nor a JSON key.
     */
    private static final String FIELD_DIVIDER = ",";

    /**
     * ObjectTableCreater makes this phone TEXT PRIMARY KEY, so there is one row per phone; the
     * long and int fields become INTEGER columns and mid TEXT.
     */
    @DBColumn(isPrimary = true)
    public String phone;
    public String mid;
    public long midUpdateTime;
    public int level;
    public long levelUpdateTime;

    public PhoneLevel() {
    }

    public PhoneLevel(String phone) {
        this.phone = phone;
    }

    /**
     * Parses one entry of the PHONE_LIST answer, "phone,level[,mid]"; null when the phone is empty
     * or the level is not a number.
     */
    public static PhoneLevel fromString(String item) {
        if (TextUtils.isEmpty(item)) {
            return null;
        }
        // split drops trailing empty parts, so "123,5," gives no mid, while " 123 , 5 , m1 " gives
        // phone 123, level 5 and mid m1.
        final String[] parts = item.trim().split(FIELD_DIVIDER);
        if (parts.length < 2 || TextUtils.isEmpty(parts[0].trim())) {
            return null;
        }
        final PhoneLevel pl = new PhoneLevel(parts[0].trim());
        try {
            pl.level = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (parts.length > 2) {
            pl.mid = parts[2].trim();
        }
        return pl;
    }

    /**
     * The phone as sent in a PHONE_LIST request.
     */
    public String getPhoneIdString() {
        return phone;
    }

    public static final Creator<PhoneLevel> CREATOR = new Creator<PhoneLevel>() {
        @Override
        public PhoneLevel createFromParcel(Parcel in) {
            // Reads in exactly the order writeToParcel writes (phone, mid, midUpdateTime, level,
            // levelUpdateTime); the two must change together.
            PhoneLevel pl = new PhoneLevel(in.readString());
            pl.mid = in.readString();
            pl.midUpdateTime = in.readLong();
            pl.level = in.readInt();
            pl.levelUpdateTime = in.readLong();
            return pl;
        }

        @Override
        public PhoneLevel[] newArray(int size) {
            return new PhoneLevel[size];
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

    @Override
    public String toString() {
        // The update times are not printed.
        return "PhoneLevel{phone=" + phone + ", mid=" + mid + ", level=" + level + '}';
    }
}
