/*
 * Lists every request the client can make and sorts some of them into fixed EnumSets, each read
 * through a static predicate. The predicates answer whether a type is a task step, has a result to
 * ignore, carries an award list, grants an award or uploads statistics. SerialTypes holds groups
 * of related types, and isSerialRequests checks two types against those groups. The sets are built
 * once when the class loads and are package-private, so only code in this package reads them
 * directly.
 */
package com.xiaomi.vip.protocol;

import java.util.EnumSet;
import java.util.Set;

public enum RequestType {

    ALL_TASKS,
    INVALID,
    LOAD_SETTING,
    SAVE_SETTING,
    IP,
    USER_INFO,
    CLASSIFIED_TASK,
    USER_UPDATE,
    TASK_BEGIN,
    TASK_END,
    TASK_AWARD,
    TASK_GIVE_UP,
    TAKE_AWARDED_PACKAGE,
    CONVERT_TRAFFIC_INTO_EXPERIENCE,
    USER_AWARD,
    USER_UNGOT_AWARD,
    DELETE_AWARD,
    LEVEL_LIST,
    PHONE_LIST,
    STATISTIC,
    STATISTIC_PERFORMANCE,
    USER_BUFF,
    USER_ICON,
    BADGE_ICON_CONFIG,
    SYS_CONFIG,
    CLIENT_LOG,
    EXPIRE_BUFF,
    SPECIAL_COUNT,
    BUFF_ENABLED,
    BADGE_LIST,
    BADGE,
    STATIS_UPLOAD,
    STATIS_BATCH_UPLOAD,
    RANK,
    RANK_DETAIL,
    USER_BANNER,
    USER_PHONE,
    SAVE_USER_PHONE,
    TRAFFIC_MALL_DETAILS,
    HIDE_TASK,
    INDEX_PAGE_USER_INFO,
    INDEX_PAGE_MESSAGE_LIST,
    INDEX_PAGE_MENU,
    INDEX_PAGE_CLICK_ITEM,
    WEEKLY_RANK_HISTORY,
    WEEKLY_RANK_LIST,
    RANK_AWARD_DIRECTION,
    LOTTERY_LIST,
    SYS_NOTICE,
    TARGET_LIST,
    TASK_GROUPS,
    TASKS_OF_GROUP,
    TASK_DETAIL,
    TARGET_DETAIL,
    SPECIAL,
    USE_AWARD,
    QR_CODE_END_TASK,
    RECORDER_LIST,
    RECORDER_DETAIL,
    RECORDER_HISTORY,
    ;

    final static Set<RequestType> TaskTypes = EnumSet.of(TASK_BEGIN, TASK_END, TASK_AWARD, TASK_GIVE_UP);
    final static Set<RequestType> IgnoredResultTypes = EnumSet.of(STATISTIC, STATISTIC_PERFORMANCE);
    /**
     * Each array element is a separate group, and a pair counts as serial only when both members
     * sit in the same element, so splitting a group changes which pairs match.
     */
    final static Set<RequestType>[] SerialTypes = new EnumSet[] {
        EnumSet.of(CLASSIFIED_TASK, TASK_BEGIN, TASK_END, TASK_AWARD, TASK_GIVE_UP, TARGET_LIST, TASK_GROUPS,
            TASKS_OF_GROUP, TASK_DETAIL),
    };
    final static Set<RequestType> ContainingAwardListTypes = EnumSet.of(USER_AWARD, DELETE_AWARD, USE_AWARD);
    final static Set<RequestType> AwardTypes = EnumSet.of(TAKE_AWARDED_PACKAGE, TASK_AWARD, QR_CODE_END_TASK);
    final static Set<RequestType> StatisTypes = EnumSet.of(STATIS_UPLOAD, STATIS_BATCH_UPLOAD);

    public static boolean isTaskType(RequestType type) {
        return TaskTypes.contains(type);
    }

    /**
     * Checks whether both request types belong to the same serial group.
     * @return true if in same serial
     */
    public static boolean isSerialRequests(RequestType lt, RequestType rt) {
        // Example: TASK_BEGIN with TASK_DETAIL returns true because both are in the one group,
        // while TASK_BEGIN with RANK returns false; a type paired with itself is true only if it
        // belongs to some group.
        boolean result = false;
        for (Set<RequestType> serialSet : SerialTypes) {
            if (serialSet.contains(lt) && serialSet.contains(rt)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static boolean isIgnoredResultType(RequestType type) {
        return IgnoredResultTypes.contains(type);
    }

    public static boolean isContainAwardListType(RequestType type) {
        return ContainingAwardListTypes.contains(type);
    }

    public static boolean isAwardType(RequestType type) {
        return AwardTypes.contains(type);
    }

    public static boolean isStatisType(RequestType type) {
        return StatisTypes.contains(type);
    }

}
