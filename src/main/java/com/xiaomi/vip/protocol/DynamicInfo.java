/*
 * Describes a dynamic display item with a title, icon, description lines and a button, whose
 * target is an extension record holding app, html and action data.
 */
package com.xiaomi.vip.protocol;

import java.util.Arrays;

public class DynamicInfo implements IProtocol {
    public int dynamicId;
    /**
     * Uses the same extension type that buffs hold, so both can carry the same action data.
     */
    public ExtInfo buttonLink;
    public String title;
    public DescriptionInfo[] description;
    public String iconUrl;
    public String buttonTitle;
    public String buttonTxtColor;

    @Override
    public String toString() {
        return "DynamicInfo{" +
                "buttonLink=" + buttonLink +
                ", title='" + title + '\'' +
                ", description=" + Arrays.toString(description) +
                ", iconUrl='" + iconUrl + '\'' +
                ", buttonTitle='" + buttonTitle + '\'' +
                ", buttonTxtColor='" + buttonTxtColor + '\'' +
                '}';
    }
}
