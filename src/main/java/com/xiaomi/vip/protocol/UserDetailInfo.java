/*
 * Holds a user's rank entry and badge array. On first request it wraps the badges in an
 * AchievementList.
 */
package com.xiaomi.vip.protocol;

public class UserDetailInfo implements IProtocol {
    public RankInfoElement userScorRankInfo;
    public Achievement[] clientBadges;

    private AchievementList badgeList;

    public RankInfoElement getUserStatus() {
        return userScorRankInfo;
    }

    public AchievementList getAchievementList() {
        // The list is built once and then cached, so a clientBadges array replaced afterwards is
        // not reflected.
        if (badgeList != null) return badgeList;
        badgeList = new AchievementList();
        badgeList.clientBadgeResult = clientBadges;
        return badgeList;
    }
}
