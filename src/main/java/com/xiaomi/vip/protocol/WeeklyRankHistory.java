/*
 * Titles a list of weekly score ranks and says whether the current week is included.
 */
package com.xiaomi.vip.protocol;

public class WeeklyRankHistory implements IProtocol {
    public String titleDesc;
    public boolean includeCurWeek;
    public WeeklyScoreRank[] weeklyScoreRanks;
}
