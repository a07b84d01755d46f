/*
 * A target parsed for TARGET_DETAIL, and in arrays for TARGET_LIST, with its finish rules, status,
 * expiry, award names and extension. Each TargetFinishRule tracks progress for one task or, when
 * group is true, for a task group. getAwardString joins the award names into one string. The outer
 * class and TargetFinishRule are Serializable, so each keeps a fixed serialVersionUID.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.utils.ContainerUtil;

import java.io.Serializable;
import java.util.Arrays;

public class TargetInfo implements IProtocol, Serializable {

    private static final long serialVersionUID = -8303015640268137420L;

    public static final int STATUS_ON_GOING = 1;
    public static final int STATUS_AWARDED = 2;


    public TargetFinishRule[] targetFinishRules;
    public long expireTime;
    /**
     * Either ongoing {@link #STATUS_ON_GOING} or finished {@link #STATUS_AWARDED}.
     */
    public int status;
    public long targetId;
    public String targetName;
    public String[] awardNameList;
    public long awardTaskId;
    public TargetExtensionInfo extension;
    public String iconUrl;

    /**
     * Each name is followed by a space, so ["A", "B"] gives "A B " with a trailing space; when
     * hasData reports no names, the result is an empty string.
     */
    public String getAwardString() {
        StringBuilder sb = new StringBuilder();
        if (ContainerUtil.hasData(awardNameList)) {
            for (String name : awardNameList) {
                sb.append(name).append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "TargetInfo{" +
            "targetFinishRules=" + Arrays.toString(targetFinishRules) +
            ", expireTime=" + expireTime +
            ", status=" + status +
            ", targetId=" + targetId +
            ", targetName='" + targetName + '\'' +
            ", awardNameList=" + Arrays.toString(awardNameList) +
            ", awardTaskId=" + awardTaskId +
            '}';
    }

    public static class TargetFinishRule implements Serializable, IProtocol {

        private static final long serialVersionUID = 869332712729926665L;
        public int finishCount;
        public int targetCount;
        public String description;
        public TargetFinishRuleExtInfo extension;
        public long taskId;
        public boolean group;
        public long groupId;
        public String iconUrl;

        public boolean isGroup() {
            return group;
        }

        /**
         * True only when both the extension and its action exist; a rule with an extension but no
         * action returns false.
         */
        public boolean hasAction() {
            return extension != null && extension.action != null;
        }

        @Override
        public String toString() {
            return "TargetFinishRule{" +
                "finishCount=" + finishCount +
                ", targetCount=" + targetCount +
                ", description='" + description + '\'' +
                ", extension=" + extension +
                '}';
        }
    }

    /**
     * Extension for a target: a color string, the incH, incS and incV integers and a description,
     * added to the ExtInfo fields.
     */
    public static class TargetExtensionInfo extends ExtInfo {
        private static final long serialVersionUID = 4272140761075858723L;
        public String color;
        public int incH;
        public int incS;
        public int incV;
        public String desc;
    }

    public static class TargetFinishRuleExtInfo extends ExtInfo {
        private static final long serialVersionUID = 949328914702080414L;
        public String doneBtnTxt;
    }
}
