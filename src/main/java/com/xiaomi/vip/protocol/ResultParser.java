/*
 * Turns a raw response body into a VipResponse for a given RequestType. parseResult removes
 * zero-width spaces, then lets checkError turn an invalid body, or one with a positive error code,
 * into a failed response. Otherwise sJsonValueMap decides how the body is parsed: into the
 * registered class, into a list of it when the body is a JSON array, or through
 * parseSpecialFormatResult for unregistered types. getErrJson writes bodies in the same error
 * shape that checkError reads, and needJsonValue tells callers whether a type expects a parsed
 * value.
 */
package com.xiaomi.vip.protocol;

import android.text.TextUtils;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ResultParser {

    private static final String TAG = "ResultParser";

    private static final String Key_err = "err";
    private static final String Key_code = "code";

    private static final String ZERO_WIDTH_SPACE = "\u200b";
    /**
     * getErrJson(5, "x") yields {"err":"x","code":5}, which checkError reads back as a failure
     * because 5 > 0.
     */
    private static final String ErrMsgFormat = "{\"err\":\"%s\",\"code\":%d}";

    /**
     * A type missing here has its body handled by parseSpecialFormatResult; a type present here
     * must end with a value, or parseResult marks the response 1006.
     */
    private static final Map<RequestType, Object> sJsonValueMap = ContainerUtil.createMap(0);
    static {
        sJsonValueMap.put(RequestType.IP, VipAddr.class);
        sJsonValueMap.put(RequestType.USER_INFO, UserInfo.class);
        sJsonValueMap.put(RequestType.CLASSIFIED_TASK, UserTasks.class);
        sJsonValueMap.put(RequestType.USER_AWARD, AwardInfo.class);
        sJsonValueMap.put(RequestType.USER_UNGOT_AWARD, UnGotAwardInfo.class);
        sJsonValueMap.put(RequestType.DELETE_AWARD, AwardInfo.class);
        sJsonValueMap.put(RequestType.USE_AWARD, AwardInfo.class);
        sJsonValueMap.put(RequestType.LEVEL_LIST, LevelInfo.class);
        sJsonValueMap.put(RequestType.USER_BUFF, Buff.class);
        sJsonValueMap.put(RequestType.BADGE_ICON_CONFIG, BadgeIconConfig.class);
        sJsonValueMap.put(RequestType.USER_ICON, UserIconInfo.class);
        sJsonValueMap.put(RequestType.SYS_CONFIG, SysConfig.class);
        sJsonValueMap.put(RequestType.TASK_BEGIN, CommonTaskResult.class);
        sJsonValueMap.put(RequestType.TASK_END, TaskScore.class);
        sJsonValueMap.put(RequestType.TASK_AWARD, AwardTaskInfo.class);
        sJsonValueMap.put(RequestType.TAKE_AWARDED_PACKAGE, AwardTaskInfo.class);
        sJsonValueMap.put(RequestType.SPECIAL_COUNT, SpecialCount.class);
        sJsonValueMap.put(RequestType.BADGE_LIST, AchievementList.class);
        sJsonValueMap.put(RequestType.BADGE, Achievement.class);
        sJsonValueMap.put(RequestType.TASK_GIVE_UP, GiveupResult.class);
        sJsonValueMap.put(RequestType.RANK, RankInfo.class);
        sJsonValueMap.put(RequestType.RANK_DETAIL, UserDetailInfo.class);
        sJsonValueMap.put(RequestType.WEEKLY_RANK_LIST, WeeklyScoreRankResult.class);
        sJsonValueMap.put(RequestType.WEEKLY_RANK_HISTORY, WeeklyRankHistory.class);
        sJsonValueMap.put(RequestType.RANK_AWARD_DIRECTION, RankAwardsDirectionInfo.class);
        sJsonValueMap.put(RequestType.USER_BANNER, Banner.class);
        sJsonValueMap.put(RequestType.USER_PHONE, UserPhone.class);
        sJsonValueMap.put(RequestType.TRAFFIC_MALL_DETAILS, TrafficPiecesSuite.class);
        sJsonValueMap.put(RequestType.INDEX_PAGE_USER_INFO, IndexPageUserInfo.class);
        sJsonValueMap.put(RequestType.INDEX_PAGE_MESSAGE_LIST, IndexPageMessageInfo.class);
        sJsonValueMap.put(RequestType.INDEX_PAGE_MENU, MenuInfo.class);
        sJsonValueMap.put(RequestType.SYS_NOTICE, NoticeResult.class);
        sJsonValueMap.put(RequestType.CONVERT_TRAFFIC_INTO_EXPERIENCE, AwardTaskInfo.class);
        sJsonValueMap.put(RequestType.TASKS_OF_GROUP, GroupTaskListInfo.class);
        sJsonValueMap.put(RequestType.TASK_GROUPS, TargetGroupListInfo.class);
        sJsonValueMap.put(RequestType.TARGET_LIST, TargetInfoList.class);
        sJsonValueMap.put(RequestType.SPECIAL, Specials.class);
        sJsonValueMap.put(RequestType.TASK_DETAIL, TaskInfo.class);
        sJsonValueMap.put(RequestType.TARGET_DETAIL, TargetInfo.class);
        sJsonValueMap.put(RequestType.QR_CODE_END_TASK, AwardTaskInfo.class);
        sJsonValueMap.put(RequestType.RECORDER_LIST, RecordListResult.class);
        sJsonValueMap.put(RequestType.RECORDER_DETAIL, EventData.class);
        sJsonValueMap.put(RequestType.RECORDER_HISTORY, RecordListResult.class);
        sJsonValueMap.put(RequestType.LOAD_SETTING, SettingsInfo.class);
    }

    private ResultParser() {
    }

    public static String getErrJson(int code, String msg) {
        return String.format(ErrMsgFormat, msg, code);
    }

    /**
     * Parse json string to {@link VipResponse} object.
     *
     * @param type     request type
     * @param jStr     json string that will be parsed
     * @return The parsed VipResponse Object
     */
    public static VipResponse parseResult(RequestType type, String jStr) {
        // An empty input becomes null, so no error check or parsing runs, and the result is state
        // 0 with no value unless the registration check below changes it.
        String json = TextUtils.isEmpty(jStr) ? null : jStr.replace(ZERO_WIDTH_SPACE, "");
        // PHONE_LIST bodies are semicolon-separated text, so an invalid-JSON body of that type
        // skips checkError, which would otherwise report state 1004.
        VipResponse res = type == RequestType.PHONE_LIST && !JsonParser.isJsonValid(json) ? null : checkError(json);
        if (res == null) {
            res = new VipResponse(0);
            if (!TextUtils.isEmpty(json))
            {
                parseForValue(type, json, res);
            }
            // A registered type that ended with no value, whether from an empty body or a failed
            // parse, gets state 1006 even though no error code came back.
            if (sJsonValueMap.get(type) != null && res.value == null) {
                res.state = 1006;
                MvLog.warn(TAG, "fail to parse result for %s, jStr = %s", type, jStr);
            }
        }
        return res;
    }

    /**
     * Writes into res.value instead of returning a value; for an unregistered type other than
     * PHONE_LIST the value stays null.
     */
    private static void parseForValue(RequestType type, String jsonStr, VipResponse res) {

        Object jsonType = sJsonValueMap.get(type);
        if (jsonType == null) {
            parseSpecialFormatResult(type, jsonStr, res);
        } else if (jsonType instanceof MapValueDef) {
            res.value = JsonParser.parseJsonMap(jsonStr, ((MapValueDef) jsonType).valueType);
        } else if (jsonType instanceof Class) {
            Class cls = (Class) jsonType;
            if (cls == null) {
                parseSpecialFormatResult(type, jsonStr, res);
            } else if (JsonParser.isJsonArray(jsonStr)) {
                res.value = JsonParser.parseJsonArrayAsList(jsonStr, cls);
            } else {
                res.value = JsonParser.parseJsonObject(jsonStr, cls);
            }
        }
    }

    /**
     * Returns null, which parseResult reads as success, when the body is empty or its code is 0 or
     * below.
     */
    private static VipResponse checkError(String json) {
        if (!TextUtils.isEmpty(json)) {
            if (!JsonParser.isJsonValid(json)) {
                return new VipResponse(1004, MiVipAppDelegate.getApp().getString(R.string.invalid_json));
            }
            // Any valid JSON is read as ErrResult first, so a normal result that carries a
            // positive code field is taken as an error.
            ErrResult error = JsonParser.parseJsonObject(json, ErrResult.class);
            if (error != null && error.code > 0) {
                MvLog.debug(ResultParser.class, "ResultParser.checkError, error = %s", error);
                return new VipResponse(error.code, error.err);
            }
        }
        return null;
    }

    private static void parseSpecialFormatResult(RequestType type, String jsonStr, VipResponse res) {
        if (type == RequestType.PHONE_LIST) {
            res.value = parsePhoneLevel(jsonStr);
        }
    }

    private static List<PhoneLevel> parsePhoneLevel(String str) {
        List<PhoneLevel> list = new ArrayList<>();
        // String.split drops trailing empty strings, so "a;b;" gives two items; items for which
        // fromString returns null are skipped, so the list can be empty.
        String[] items = str.split(";");
        for (String item : items) {
            PhoneLevel pl = PhoneLevel.fromString(item);
            if (pl != null) {
                list.add(pl);
            }
        }
        return list;
    }

    /**
     * True only for types in sJsonValueMap, so PHONE_LIST reports false.
     */
    public static boolean needJsonValue(RequestType type) {
        return sJsonValueMap.containsKey(type);
    }

    /**
     * None of the entries put in the static block uses this; an entry of this kind would be parsed
     * with parseJsonMap using valueType for the values.
     */
    public static class MapValueDef {
        public final Class valueType;

        public MapValueDef(Class cls) {
            valueType = cls;
        }
    }
}
