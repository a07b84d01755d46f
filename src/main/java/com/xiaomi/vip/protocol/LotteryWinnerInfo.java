/*
 * Record of one lottery win: the winner's user id, the award time as a string, and the award name.
 */
package com.xiaomi.vip.protocol;

public class LotteryWinnerInfo implements IProtocol {
    //用户id
    public int userId;
    //中奖时间
    public String awardTime;
    //礼物名称
    public String awardName;
}
