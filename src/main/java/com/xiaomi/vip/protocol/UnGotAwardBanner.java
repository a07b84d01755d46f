/*
 * Empty protocol type, used as the element type of UnGotAwardInfo.bannerList.
 */
package com.xiaomi.vip.protocol;

public class UnGotAwardBanner implements IProtocol {
}
