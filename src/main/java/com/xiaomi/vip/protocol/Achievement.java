/*
 * Holds one badge record: whether it is owned, its id, name, type, entry level, score, owned time,
 * progress counts and award entries. Accessors read through nullable parts without throwing and
 * return null when clientExtension or an award slot is missing. A badge is identified by badgeId
 * alone, and AchievementList relies on this when it matches records. filterText is a standalone
 * helper that strips one pair of marker strings from a text and reports where the marked span ends
 * up.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.utils.ContainerUtil;

import java.io.Serializable;
import java.util.Arrays;

public class Achievement implements IProtocol, Serializable {
    private static final long serialVersionUID = 1906549244150823874L;

    public int owned;
    public long badgeId;
    public String badgeName;

    public int badgeType;

    public int badgeEntryLevel;

    public int badgeScore;

    public long ownedTime;

    public AchievementAward[] badgeAwards;
    public AchievementExtInfo clientExtension;

    public int finishTarget;
    public int finishCount;

    public String getIconUrl() {
        return clientExtension != null ? clientExtension.iconUrl : null;
    }

    public AchievementTaskInfo getFirstAward() {
        // Null when the award array has no data or its first entry is null; otherwise that entry's
        // clientTask, which may itself be null.
        return ContainerUtil.hasData(this.badgeAwards) && this.badgeAwards[0] != null ?
                this.badgeAwards[0].clientTask : null;
    }

    public int getAwardCount() {
        return ContainerUtil.getSize(this.badgeAwards);
    }

    public AchievementTaskInfo getAward(int index) {
        // An index outside 0..size-1 or a null slot gives null rather than an exception.
        return index >= 0 && index < ContainerUtil.getSize(this.badgeAwards) && this.badgeAwards[index] != null ?
                this.badgeAwards[index].clientTask : null;

    }

    public AchievementExtInfo getExtension(){
        return clientExtension;
    }

    public long getAchievedTime() {
        return ownedTime;
    }

    /**
     * Only badgeId is compared, so records with different owned state or names count as the same
     * badge; both arguments must be non-null.
     */
    public static boolean isSameSource(Achievement a1, Achievement a2) {
        return a1.badgeId == a2.badgeId;
    }

    /**
     * @param filterMark 包围要过滤的字段的成对标记
     * @param range      过滤出的内容在结果中的位置 (start, end)，可为 null
     * @return 去掉标记后的文本，没有成对标记时返回 null
     */
    public static String filterText(String text, String filterMark, int[] range) {
        String filted = null;
        // Only the first two occurrences of the marker are used. With text "a**bc**d" and marker
        // "**", start is 1 and end is 5, the pieces are "a", "bc" and "d", the result is "abcd",
        // and range becomes {1, 3}.
        int start = text.indexOf(filterMark);
        if (start != -1) {
            // The second search starts after the first marker so the two cannot overlap; with only
            // one marker the method returns null and range is left untouched.
            int end = text.indexOf(filterMark, start + filterMark.length());
            if (end != -1) {
                String before = subString(text, 0, start);
                String inside = subString(text, start + filterMark.length(), end);
                String after = subString(text, end + filterMark.length(), text.length());
                filted = before + inside + after;
                // range is written only when it has at least two slots, and range[1] is exclusive.
                if (ContainerUtil.getSize(range) > 1) {
                    range[0] = before.length();
                    range[1] = before.length() + inside.length();
                }
            }
        }
        return filted;
    }

    /**
     * Returns an empty string instead of letting substring throw when the bounds are equal or
     * reversed.
     */
    private static String subString(String text, int fromInx, int beforeInx) {
        return fromInx >= beforeInx ? "" : text.substring(fromInx, beforeInx);
    }

    @Override
    public String toString() {
        return "Achievement{" +
                "owned=" + owned +
                ", badgeId=" + badgeId +
                ", badgeName='" + badgeName + '\'' +
                ", badgeType=" + badgeType +
                ", badgeEntryLevel=" + badgeEntryLevel +
                ", badgeScore=" + badgeScore +
                ", ownedTime=" + ownedTime +
                ", badgeAwards=" + Arrays.toString(badgeAwards) +
                ", clientExtension=" + clientExtension +
                ", finishTarget=" + finishTarget +
                ", finishCount=" + finishCount +
                '}';
    }
}
