/*
 * Adds badge display data to ExtInfo: condition text, icon url, launch text and prompt info;
 * Achievement.getIconUrl reads iconUrl.
 */
package com.xiaomi.vip.protocol;

import java.io.Serializable;

public class AchievementExtInfo extends ExtInfo implements Serializable {

    private static final long serialVersionUID = -5309836446131944062L;

    public String condition;

    public String iconUrl;
    public String launchTxt;

    public PromptInfo promptInfo;
}
