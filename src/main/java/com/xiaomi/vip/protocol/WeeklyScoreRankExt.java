/*
 * Display extras for a weekly rank, on top of ExtInfo: a caption, a full link, an icon and
 * colours.
 */
package com.xiaomi.vip.protocol;

public class WeeklyScoreRankExt extends ExtInfo {
    public String caption;
    public String fullUrl;
    public String iconUrl;
    public String bgColor;
    public String captionColor;

    @Override
    public String toString() {
        // captionColor is not printed.
        return "WeeklyScoreRankExt{" +
                "caption='" + caption + '\'' +
                ", fullUrl='" + fullUrl + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", bgColor='" + bgColor + '\'' +
                '}';
    }
}
