/*
 * Ranking bean holding a timestamp, a total count, the ranked entries and the current user's own
 * entry.
 */
package com.xiaomi.vip.protocol;

public class RankInfo implements IProtocol {
	public long updateTimeStamp; // 当前积分的时间戳
	public int totalCount;
	public RankInfoElement[] userScoreRankInfoList;
	public RankInfoElement currentUserScoreRankInfo;
}
