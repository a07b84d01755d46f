/*
 * Carries the text, border colour, width, corner radius and disabled flag for an ad label.
 */
package com.xiaomi.vip.protocol;

public class AdsConfig implements IProtocol {
    public String text;
    public String borderColor;
    public int borderWidth;
    public float borderCornerRadius;

    public boolean disabled;

}
