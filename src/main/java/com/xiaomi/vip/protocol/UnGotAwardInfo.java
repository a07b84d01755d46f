/*
 * Pairs a list of UnGotAwardBanner entries with a list of AwardInfo entries.
 */
package com.xiaomi.vip.protocol;

public class UnGotAwardInfo implements IProtocol {
    public UnGotAwardBanner[] bannerList; // banner 红包列表
    public AwardInfo[] clientAwardList;  // 奖品列表
}
