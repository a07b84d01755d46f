/*
 * Banner extension for notices that adds nothing to BaseBannerExtInfo but is a separate type.
 */
package com.xiaomi.vip.protocol;

public class NoticeBannerExtInfo extends BaseBannerExtInfo {
}
