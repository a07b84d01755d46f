/*
 * Extension data for a task: display texts, colors, share and monitor fields, and the task's
 * position. Position comes in two forms, the legacy int position with values 0 to 3 and the
 * positionV2 bit flags. getPosition converts the legacy value once while positionV2 is still
 * unset, then returns the flags masked to the known bits.
 */
package com.xiaomi.vip.protocol;

import java.util.Arrays;

public class TaskExtInfo extends ExtInfo {

    private static final int POSITION_HIDE = 0;
    private static final int POSITION_LIMIT_TASK = 1;
    private static final int POSITION_SPECIAL_TASK = 2;
    /**
     * 完成任务后会自动领取奖励
     */
    private static final int POSITION_AUTO_COMPLETE = 3;

    /**
     * Marks positionV2 as not yet set; convertIfNeed converts only while it still holds this
     * value.
     */
    public static final long POS_INVALID = -1L;
    public static final long POS_V2_HIDE = 0L;
    public static final long POS_V2_LIMIT_TASK = 1L;
    public static final long POS_V2_SPECIAL_TASK = 1L << 1;
    public static final long POS_V2_AUTO_COMPLETE = 1L << 2;
    public static final long POS_V2_TRAFFIC_PISCES = 1L << 5;
    public static final long POS_V2_CUSTOM = 1L << 3;
    /**
     * Equals 1 | 2 | 4 | 8 | 32 = 47, so getPosition clears the bit worth 16 and every bit above
     * 32.
     */
    public static final long POS_V2_MASK = POS_V2_LIMIT_TASK | POS_V2_SPECIAL_TASK | POS_V2_AUTO_COMPLETE | POS_V2_CUSTOM | POS_V2_TRAFFIC_PISCES;

    public String event = "";
    public Question[] cExtQuestions;
    public String brief = "";
    /**
     * Legacy position value:
     * 0 hidden task
     * 1 limited task (default, also used for unknown values)
     * 2 special task
     * 3 task that is awarded automatically on completion
     */
    public int position = POSITION_LIMIT_TASK;
    /**
     * Stays at POS_INVALID until something sets it; the first getPosition call overwrites it with
     * the converted legacy value, and later changes to position then no longer affect the result.
     */
    public long positionV2 = POS_INVALID;
    public TaskCustomContent[] description;
    public String bannerUrl;
    public String bgColor;
    public String shareText;
    public String shareImageUrl;
    public String quantityColor;
    public String unit;
    public String unitColor;
    public String discountColor;
    public int quantity;
    public String clickMonitorUrls;
    public String viewMonitorUrls;
    public String grayToast;
    public String grayTitle;
    public String lockedToast;
    public String lockedTitle;
    public String buttonText;
    public String buttonOngoingText;
    public String buttonAwardText;
    public boolean hideIfNoApp;
    public String toastBtnText;
    public boolean showPrompt;
    public String promptText;
    public String promptTitle;
    public String adEx;
    public String exchangeTitle;
    public String exchangeMessageTemplate;
    public boolean endByServer;
    public String ext;
    public String piscesUnit;
    public String piscesUnitColor;
    public String unlockDesc;

    public int getPosition() {
        convertIfNeed();
        // Example: position 2 with positionV2 unset converts to 2 and returns 2, while a
        // positionV2 of 67 (64 + 2 + 1) returns 67 & 47 = 3.
        return (int) (positionV2 & POS_V2_MASK);
    }

    @Override
    public String toString() {
        return "TaskExtInfo{" +
            "event='" + event + '\'' +
            ", cExtQuestions=" + Arrays.toString(cExtQuestions) +
            ", brief='" + brief + '\'' +
            ", position=" + position +
            ", positionV2=" + positionV2 +
            ", description=" + Arrays.toString(description) +
            ", buttonText='" + buttonText + '\'' +
            ", buttonOngoingText='" + buttonOngoingText + '\'' +
            ", hideIfNoApp=" + hideIfNoApp +
            ", endByServer=" + endByServer +
            ", ext = " + ext +
            ", " + super.toString() +
            '}';
    }

    /**
     * Example: position 7 falls to the default and becomes POS_V2_LIMIT_TASK, which is 1.
     */
    private static long convertToV2(int position) {
        long result;
        switch (position) {
            case POSITION_HIDE:
                result = POS_V2_HIDE;
                break;
            case POSITION_SPECIAL_TASK:
                result = POS_V2_SPECIAL_TASK;
                break;
            case POSITION_AUTO_COMPLETE:
                result = POS_V2_AUTO_COMPLETE;
                break;
            default:
                result = POS_V2_LIMIT_TASK;
        }
        return result;
    }

    private void convertIfNeed() {
        // derive the v2 bit flags from the legacy position
        if (positionV2 == POS_INVALID && position != POS_INVALID) {
            positionV2 = convertToV2(position);
        }
    }
}
