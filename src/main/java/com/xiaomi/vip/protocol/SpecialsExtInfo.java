/*
 * Extension data for a special entry: button text, icon, descriptive texts and award text, added
 * to the fields it inherits from ExtInfo.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.utils.ContainerUtil;

import java.io.Serializable;

public class SpecialsExtInfo extends ExtInfo implements Serializable {

    private static final long serialVersionUID = 4952501077437458411L;

    public String btnTxt;
    public String iconUrl;
    public String description;
    public String detail;
    public String eligibility;
    public String award;
    public long xTime;

    /**
     * Requires app to have data and action to exist with a non-empty activity;
     * Specials.hasExtension() and hasAward both depend on this check.
     */
    public boolean isValid() {
        return ContainerUtil.hasData(app) && action != null && ContainerUtil.hasData(action.activity);
    }

    public String getButtonText() {
        return btnTxt;
    }

    @Override
    public String toString() {
        return "SpecialsExtInfo{" +
            "btnTxt='" + btnTxt + '\'' +
            ", iconUrl='" + iconUrl + '\'' +
            ", description='" + description + '\'' +
            ", detail='" + detail + '\'' +
            ", eligibility='" + eligibility + '\'' +
            ", award='" + award + '\'' +
            '}';
    }

}
