/*
 * One user's entry in a ranking, holding rank, level, time and score values plus a name and icon;
 * it is Serializable with a fixed serialVersionUID so stored copies stay readable.
 */
package com.xiaomi.vip.protocol;

import java.io.Serializable;

public class RankInfoElement implements IProtocol, Serializable {
	private static final long serialVersionUID = 7708923463357188303L;
	public long currentRank; // 当前排名
	public long userId;
	public int userLevel; // 当前段位
	public long lastLevelRank; // 上个段位最终排名
	public long levelRankTime; // 当前段位保级时间
	public long lastLevelRankTime; // 上个段位保级时间
	public long totalScore; // 当前排序积分
	public long userScore; // 积分总积分
	public long levelScore; // 当前段位积分
	public String userName;
	public String userIcon;

	/**
	 * The ranking score is totalScore, not userScore or levelScore, so a sort on this value
	 * follows the sorting score field.
	 */
	public long getRankScore() {
		return totalScore;
	}

	public long getCurrentRank() {
		return currentRank;
	}

	/**
	 * Returns the final rank reached in the previous level, not the previous position in the
	 * current level.
	 */
	public long getLastRank() {
		return lastLevelRank;
	}

	@Override
	public String toString() {
		return "RankInfoElement{" +
				"currentRank=" + currentRank +
				", userId=" + userId +
				", userLevel=" + userLevel +
				", lastLevelRank=" + lastLevelRank +
				", levelRankTime=" + levelRankTime +
				", lastLevelRankTime=" + lastLevelRankTime +
				", totalScore=" + totalScore +
				", userScore=" + userScore +
				", levelScore=" + levelScore +
				", userName='" + userName + '\'' +
				", userIcon='" + userIcon + '\'' +
				'}';
	}
}
