/*
 * A traffic-pieces task element that adds a pieces count, discount, unlock level and the user's
 * phone list to TaskInfo. Unit, quantity, pieces unit and unlock description come from the
 * inherited cExt through getAttributes. They give null, or 0 for quantity, when cExt is absent.
 * The phone helpers decide whether the user must pick a number and how many phone types there are.
 */
package com.xiaomi.vip.protocol;

import android.text.TextUtils;

import com.xiaomi.vip.utils.ContainerUtil;

import java.util.HashSet;

public class TrafficPiecesElemInfo extends TaskInfo {

    public int piscesCount;
    public String discount;
    public int unlockLevel;
    public PhoneNumberInfo userPhoneInfoList[];

    public String htmlTemplate;

    public boolean needChoosePhoneNumber() {
        // Two or more phones mean a choice is needed. A single phone needs no choice.
        return ContainerUtil.getSize(userPhoneInfoList) >= 2;
    }

    /**
     * @return  the number of phones if there are fewer than two, otherwise the number of distinct phone types
     */
    public int getPhoneTypes() {
        if( ContainerUtil.getSize(userPhoneInfoList)  < 2) {
            return ContainerUtil.getSize(userPhoneInfoList);
        } else {
            // Duplicate types collapse in the set, and a null phoneType counts as one distinct
            // value. Example: types A, A, B give 2, while a single phone gives 1 without its type
            // being read.
            HashSet<String> set = new HashSet<String>();
            for(PhoneNumberInfo phoneNumberInfo : userPhoneInfoList) {
                set.add(phoneNumberInfo.phoneType);
            }
            return set.size();
        }
    }

    public String getUnit() {
        return getAttributes() != null ? getAttributes().unit : null;
    }

    public int getQuantity() {
        return getAttributes() != null ? getAttributes().quantity : 0;
    }

    public String getPiscesUnit() {
        return getAttributes() != null ? getAttributes().piscesUnit : null;
    }

    public TaskExtInfo getAttributes() {
        return cExt;
    }

    @Override
    public String toString() {
        // Without cExt this prints an empty unlockDesc, whereas getUnlockDesc returns null. Phones
        // are joined with spaces using each entry's toString.
        return "TrafficPiscesElemInfo{" + "piscesCount=" + piscesCount + ", discount='"
                + discount + '\''
                +
                ", unlockLevel="
                + unlockLevel
                + ", unlockDesc='"
                + (cExt != null ? cExt.unlockDesc : "")
                + '\''
                + ", userPhoneInfoList='"
                + (ContainerUtil.isEmpty(userPhoneInfoList) ? ""
                : TextUtils.join(" ", userPhoneInfoList)) + '\''
                + ", attributes='" + getAttributes() + '\'' + '}';
    }

    public String getUnlockDesc() {
        return (cExt != null) ? cExt.unlockDesc : null;
    }

}
