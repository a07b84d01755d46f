/*
 * Extends RankInfo with a single weekly rank, an array of them and display extras, and exposes the
 * inherited totalCount and updateTimeStamp through getters.
 */
package com.xiaomi.vip.protocol;

public class WeeklyScoreRankResult extends RankInfo {
    public WeeklyScoreRank weeklyScoreRank;
    public WeeklyScoreRank[] weeklyScoreRanks;
    public WeeklyScoreRankExt clientExtension;

    public int getTotalCount() {
        return totalCount;
    }

    public long getUpdateTimeStamp() {
        return updateTimeStamp;
    }
}
