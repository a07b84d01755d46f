/*
 * One week's rank entry on top of RankInfoElement, with descriptive texts. It reports weeklyScore
 * as its rank score and lastRank as its previous rank, so code calling the parent's getters gets
 * the weekly values.
 */
package com.xiaomi.vip.protocol;

import java.io.Serializable;

public class WeeklyScoreRank extends RankInfoElement implements Serializable {
    private static final long serialVersionUID = 6869159686691062127L;
    public long rankId;
    public long lastRank;
    public long rankTime;
    public long weeklyScore;
    public String weekNumDesc;
    public String rankDesc;
    public String detailDesc;

    @Override
    public String toString() {
        // The parent's string is appended after this class's closing brace.
        return "WeeklyScoreRank{" +
                "rankId=" + rankId +
                ", lastRank=" + lastRank +
                ", rankTime=" + rankTime +
                ", weeklyScore=" + weeklyScore +
                ", weekNumDesc='" + weekNumDesc + '\'' +
                ", rankDesc='" + rankDesc + '\'' +
                '}' +
                super.toString();
    }

    @Override
    public long getRankScore() {
        return weeklyScore;
    }

    @Override
    public long getLastRank() {
        return lastRank;
    }
}
