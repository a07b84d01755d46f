/*
 * Out-parameter filled by an executor's needNotification to request a tab switch instead of a
 * notification; task executors copy it in recordNotification.
 */
package com.xiaomi.vip.push;

public class SwitchTabInfo {
    boolean needSwitch;
    String tab;

    void copyFrom(SwitchTabInfo info) {
        needSwitch = info.needSwitch;
        tab = info.tab;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = true;
        if (o == this) {
            equal = true;
        }
        else if (o == null || !(o instanceof SwitchTabInfo)) {
            equal = false;
        }
        else {
            SwitchTabInfo otherInfo = (SwitchTabInfo) o;
            if (otherInfo.needSwitch != needSwitch) {
                equal = false;
            }
            else {
                if (otherInfo.tab == null) {
                    if (tab != null) {
                        equal = false;
                    }
                }
                else {
                    equal = otherInfo.tab.equals(tab);
                }
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Example: with tab null and needSwitch true this gives (91 + 0) * 13 + 1 = 1184; equal
        // objects share tab and flag, so their hashes match.
        return (91 + (tab == null? 0: tab.hashCode())) * 13 + (needSwitch ? 1: 0);
    }
}
