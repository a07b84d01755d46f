/*
 * Adds an image url to ExtInfo for banner extensions.
 */
package com.xiaomi.vip.protocol;

public class BaseBannerExtInfo extends ExtInfo {
    public String imageUrl;
}
