/*
 * Protocol bean holding the text, title and icon of a prize-claiming prompt; it has no behavior.
 */
package com.xiaomi.vip.protocol;

public class RankAwardsDirectionInfo implements IProtocol {
	public String awardNotice; // 过程领奖引导语
	public String awardNoticeTitle; // 过程领奖引导语的标题
	public String awardNoticeIcon;
}
