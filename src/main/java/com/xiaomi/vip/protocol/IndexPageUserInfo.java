/*
 * Snapshot of a user's index-page state: identity, level and score figures, display strings and
 * image URLs, a badge array, and three integer counters.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.utils.ContainerUtil;

public class IndexPageUserInfo implements IProtocol {

    public long userId;
    public int level;
    public long userScore;
    public long totalScore;
    /**
     * Scores are longs kept as received; nothing here derives one from another, so
     * totalScoreToNextLevel is not checked against totalScore or userScore.
     */
    public long totalScoreToNextLevel;

    public String name;
    public String title;
    public String hintIconUrl;
    public String buff;
    public String backgroundUrl;
    /**
     * toString prints only the count from ContainerUtil.getSize instead of each badge, so the dump
     * stays short however many badges there are.
     */
    public Achievement[] badges;

    /**
     * These counters are plain integers supplied with the record; the class applies no range or
     * consistency check to them.
     */
    public int trafficPisces;
    public int todayTaskN;
    public int dTaskN;

    @Override
    public String toString() {
        return "IndexPageUserInfo{" +
                "userId=" + userId +
                ", level=" + level +
                ", userScore=" + userScore +
                ", totalScore=" + totalScore +
                ", totalScoreToNextLevel=" + totalScoreToNextLevel +
                ", name='" + name + '\'' +
                ", title='" + title + '\'' +
                ", hintIconUrl='" + hintIconUrl + '\'' +
                ", backgroundUrl='" + backgroundUrl + '\'' +
                ", badges size=" + ContainerUtil.getSize(badges) +
                ", trafficPisces=" + trafficPisces +
                ", todayTaskN=" + todayTaskN +
                ", dTaskN=" + dTaskN +
                '}';
    }
}
