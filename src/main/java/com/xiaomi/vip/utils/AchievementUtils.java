/*
 * Helpers for badge (achievement) models. They open an achievement's target, read and write award
 * status strings, and work out ownership across achievements of the same source. Updated lists are
 * pushed back into VipModel's list and cached through CacheManager under BADGE_LIST. Award status
 * is kept as one of "PendingAward", "Expired" or "Finished", and updateAwardedStatus maps numeric
 * codes onto these. Badge text can also be split into two lines for display.
 */
package com.xiaomi.vip.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.xiaomi.vip.data.CacheItem;
import com.xiaomi.vip.data.CacheManager;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.Achievement;
import com.xiaomi.vip.protocol.AchievementList;
import com.xiaomi.vip.protocol.AchievementTaskInfo;
import com.xiaomi.vip.protocol.AwardTaskInfo;
import com.xiaomi.vip.protocol.ExtInfo;
import com.xiaomi.vip.protocol.RequestType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AchievementUtils {

    private static String LF = "\n";
    private static int LINE_START_INDEX = 0;
    /**
     * Text shorter than this stays on one line. Text of exactly this length breaks near index 4,
     * and longer text breaks near index 5.
     */
    private static int MEDIUM_CHARACTER_COUNT = 6;
    private static int MEDIUM_LINE_BREAK_INDEX = 4;
    private static int LONGER_LINE_BREAK_INDEX = 5;

    private AchievementUtils() {}

    public static void jumpActivityOrWeb(Context ctx, final Achievement achievement) {
        // Does nothing when the achievement has no extension.
        if (achievement.getExtension() != null) {
            //noinspection ConstantConditions
            TaskUtils.startAppOrWeb(ctx, achievement.getExtension(), new OnFillExtras() {
                @Override
                public void fill(Intent intent, ExtInfo ext) {
                    // The callback copies the extension's JSON extras into the intent that gets
                    // launched.
                    TaskUtils.fillExtras(achievement.getExtension().extrasInJson, intent);
                }
            });
        }
    }

    public static boolean isAwardAlreadyRedeemed(AchievementTaskInfo achievement) {
        return isStatusOf(achievement, "Finished");
    }

    public static boolean isAwardToBeRedeemed(AchievementTaskInfo achievement) {
        return isStatusOf(achievement, "PendingAward");
    }

    public static boolean isAwardExpired(AchievementTaskInfo achievement) {
        return isStatusOf(achievement, "Expired");
    }

    private static boolean isStatusOf(AchievementTaskInfo achievement, String status) {
        // Comparing from the constant side means a null taskStatus gives false instead of
        // throwing.
        return status.equals(achievement.taskStatus);
    }

    /**
     * it is possible to achieve a badge of different sources
     **/
    public static boolean isOwned(Achievement achievement) {
        boolean isOwned = true;
        // An owned flag settles the answer at once. Otherwise an achievement of the same source in
        // the model's list can supply ownership.
        if (!ProtoUtils.intAsBool(achievement.owned)) {
            // TODO find all Achievement of same source, at present, let's find one
            AchievementList list = VipModel.getAchievementList();
            if (list == null) {
                // Without a list, the answer is the flag itself, which is false on this path.
                isOwned = ProtoUtils.intAsBool(achievement.owned);
            } else {
                // A one-element array passed to findOfSameSource; its value after the call decides
                // ownership.
                final boolean[] hasAchievementAtHand = {false};
                list.findOfSameSource(achievement, hasAchievementAtHand);
                isOwned = hasAchievementAtHand[0];
            }
        }
        return isOwned;
    }

    public static void updateStatusIntoModel(Achievement achievement, boolean updateUpdateTime) {
        AchievementList list = VipModel.getAchievementList();
        if (list != null) {
            list.updateElement(achievement);
        }
        // The list is cached even when it is null, with time 0L. updateUpdateTime is passed
        // through as changeTime.
        CacheItem item = new CacheItem(list, 0L);
        item.changeTime = updateUpdateTime;
        CacheManager.cacheData(RequestType.BADGE_LIST, item);
    }

    public static boolean updateAwardedStatus(Achievement achievement,
                                              AwardTaskInfo redeemedAward) {

        boolean found = false;
        AchievementTaskInfo awardTask = achievement.getFirstAward();
        if (awardTask != null) {
            // Update to new status
            switch (redeemedAward.taskStatus) {
                case 2:
                    awardTask.taskStatus = "PendingAward";
                    break;
                case 3:
                    awardTask.taskStatus = "Expired";
                    break;
                case 4:
                    awardTask.taskStatus = "Finished";
                    break;
                default:
                    MvLog.warn(AchievementUtils.class,
                            "Update awarded status to %d", redeemedAward.taskStatus);
                    awardTask.taskStatus = null;
                    break;
            }

            AchievementList list = VipModel.getAchievementList();
            if (list != null) {
                list.updateElement(achievement);
            }

            // Returns true whenever a first award exists, even for an unknown code. Unlike the
            // redeemed path, nothing is written to CacheManager here.
            found = true;
        }

        return found;
    }

    public static void updateAwardedStatusAsRedeemed(Achievement achievement) {
        AchievementList allAchievements = VipModel.getAchievementList();
        // Find other achievement of same source, and update them both
        Achievement otherAchievement = null;
        if (allAchievements != null) {
            // Passes null instead of an out array; only the returned match is used.
            otherAchievement = allAchievements.findOfSameSource(achievement, null);
        }

        // Update
        updateTaskStatusToFinished(otherAchievement);
        // Both the same-source match and the given achievement are marked Finished. A null badge,
        // or one without a first award, is skipped.
        updateTaskStatusToFinished(achievement); // Main object
        CacheItem cacheItem = new CacheItem(allAchievements, 0L);
        // Unlike updateStatusIntoModel, this always caches with changeTime false.
        cacheItem.changeTime = false;
        CacheManager.cacheData(RequestType.BADGE_LIST, cacheItem);
    }

    private static void updateTaskStatusToFinished(Achievement badge) {
        if (badge != null) {
            AchievementTaskInfo awardTask = badge.getFirstAward();
            if (awardTask != null) {
                awardTask.taskStatus = "Finished";
            }
        }
    }

    public static long findBadgeIdFromIntent(Intent intent, long defId) {
        String badge = IntentParser.getStringParam(intent, "badgeId");
        // A missing or unparsable badgeId falls back to defId.
        return NumberUtils.parseLong(badge, defId);
    }

    /**
     * Shows the badge text, breaking texts of six or more characters into two lines.
     * @param textView The View that displays text
     * @param text     The badge text
     */
    public static void formatBadgeText(final TextView textView, String text) {
        // Empty text leaves the view's current text untouched.
        if (!ContainerUtil.isEmpty(text)) {
            if (text.length() < MEDIUM_CHARACTER_COUNT) {
                textView.setText(text);
            } else if (text.length() == MEDIUM_CHARACTER_COUNT) {
                textView.setText(fetchFormattedBadge(MEDIUM_LINE_BREAK_INDEX, text));
            } else {
                textView.setText(fetchFormattedBadge(LONGER_LINE_BREAK_INDEX, text));
            }
        }
    }

    private static CharSequence fetchFormattedBadge(int specifiedIndex, String text) {
        StringBuilder badge = new StringBuilder();
        // Breaks before specifiedIndex, but moves the break past any digits that start there. For
        // "AB12CD" at 4, 'C' is not a digit, giving "AB12\nCD". For "ABC123X" at 5, the digits run
        // to index 6, giving "ABC123\nX". For "ABCD12" at 4, the digits reach the end, so the text
        // stays on one line.
        if (Character.isDigit(text.charAt(specifiedIndex))) {
            Pattern pattern = Pattern.compile("[^0-9]");
            Matcher matcher = pattern.matcher(text.substring(specifiedIndex));
            if (matcher.find()) {
                int matchIndex = specifiedIndex + matcher.start();
                badge.append(text.substring(LINE_START_INDEX, matchIndex))
                        .append(LF).append(text.substring(matchIndex));
            } else {
                badge.append(text);
            }
        } else {
            badge.append(text.substring(LINE_START_INDEX, specifiedIndex))
                    .append(LF).append(text.substring(specifiedIndex));
        }
        return badge;
    }
}
