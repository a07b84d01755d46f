/*
 * Turns a VipRequest into a Request by looking up, for each RequestType, the HTTP method, whether
 * login auth is needed and the named parameters, then appending device and client fields shared by
 * all requests. Three static tables drive this: GET_REQUEST picks GET over POST, PARAM_MAP tells
 * RequestParamUtil how to name the caller's positional arguments, and URL_MAP holds the server
 * path that getPath hands out on its own. build is the entry point and logs a warning instead of
 * throwing when a step fails. The tables are filled once in static blocks at class load and are
 * only read afterwards.
 */
package com.xiaomi.vip.protocol;

import android.os.Build;

import com.xiaomi.accountsdk.utils.EasyMap;
import com.xiaomi.vip.model.Request;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.DeviceHelper;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.SourceStatisticsHelper;
import com.xiaomi.vip.utils.VipUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class RequestBuilder {

    /**
     * Read once when the class loads and sent as the version field of every request, so a value
     * that changes later in the process is not picked up.
     */
    private static final String VERSION = VipUtils.getCurVersionName();
    /**
     * Action suffixes; URL_MAP appends one to a CATEGORY_ prefix to form a path, for example
     * CATEGORY_USER plus ACTION_TASK_BEGIN gives "/user/starttask".
     */
    public static final String ACTION_COUNT = "/count";
    public static final String ACTION_GET = "/get";
    public static final String ACTION_AWARD = "/award";
    public static final String ACTION_NOT_OBTAINED_AWARD = "/notobtainedaward";
    public static final String ACTION_LIST = "/list";
    public static final String ACTION_SAVE = "/save";
    public static final String ACTION_UPDATE = "/update";
    public static final String ACTION_BATCH_UPLOAD_RECORDER = "/batchuploadrecorder";
    public static final String ACTION_SAVE_LOG = "/savelog";
    public static final String ACTION_DETAIL = "/detail";
    public static final String ACTION_NOTICE = "/notice";
    public static final String ACTION_DETAILS = "/details";
    public static final String ACTION_STATISTIC_TASK = "/updatestatisticstask";
    public static final String ACTION_TASK_BEGIN = "/starttask";
    public static final String ACTION_TASK_END = "/endtask";
    public static final String ACTION_TASK_AWARD = "/awardtask";
    public static final String ACTION_GIVE_UP_TASK  = "/giveuptask";
    public static final String ACTION_EXPIRE_BUFF  = "/expirebuff";
    public static final String ACTION_BUFF  = "/buff2";
    public static final String ACTION_BUFF_ENABLE = "/buffenabled";
    public static final String ACTION_ICON = "/icon";
    public static final String ACTION_ICON2 = "/icon2";
    public static final String ACTION_MENU = "/menu";
    public static final String ACTION_USER_TASK = "/task";
    public static final String ACTION_LOTTERY_LIST = "/lotterylist";
    public static final String ACTION_HIDE_TASK = "/hidetask";
    public static final String ACTION_DELETE_AWARD = "/deleteaward";
    public static final String ACTION_USE_AWARD = "/useaward";
    public static final String ACTION_GROUP_TASK = "/grouptask";
    public static final String ACTION_TARGET = "/target";
    public static final String ACTION_HISTORY = "/history";

    // 首页相关操作action
    public static final String ACTION_USERINFO = "/userinfo";
    public static final String ACTION_MESSAGE_LIST = "/items";
    public static final String ACTION_PAGE = "/page";
    public static final String ACTION_CLICK = "/click";
    public static final String ACTION_GET_PHONE = "/phone";
    public static final String ACTION_SET_PHONE = "/savePhone";
    public static final String ACTION_PERF = "/perf";
    public static final String ACTION_ALWAYS_DISPLAY_TASK = "/alwaysdisplaytaskv2";
    public static final String ACTION_BANNER = "/banner";
    public static final String ACTION_ENABLED = "/enabled2";
    public static final String ACTION_CONFIG = "/config";


    /**
     * Category prefixes that start each path in URL_MAP; CATEGORY_TARGET and ACTION_TARGET share
     * the text "/target", so TARGET_DETAIL maps to "/target/target".
     */
    public static final String CATEGORY_SYS = "/sys";
    public static final String CATEGORY_USER = "/user";
    public static final String CATEGORY_TONGJI = "/tongji";
    public static final String CATEGORY_TARGET = "/target";
    public static final String CATEGORY_STORE = "/store";
    public static final String CATEGORY_GROUP = "/group";
    public static final String CATEGORY_LEVEL = "/level";
    public static final String CATEGORY_PHONE = "/phone";
    public static final String CATEGORY_SPECIAL = "/special";
    public static final String CATEGORY_BADGE = "/badge";
    public static final String CATEGORY_RANK = "/rank";
    public static final String CATEGORY_WEEKLY_RANK = "/weeklyrank";
    public static final String CATEGORY_HOME = "/home";
    public static final String CATEGORY_LOG = "/log";
    public static final String CATEGORY_RELEASE = "/release";
    public static final String CATEGORY_LUCKY = "/lucky";
    public static final String CATEGORY_IP = "/ip";
    public static final String CATEGORY_QR_CODE = "/qrcode";
    public static final String CATEGORY_RECORDER = "/recorder";
    public static final String CATEGORY_SETTING = "/setting";
    /**
     * Parameter names sent to the server; the ones used in PARAM_MAP name the caller's positional
     * arguments, while the others are filled in by addAdditionalParams or by the PHONE_LIST branch
     * of getRequestParams.
     */
    public static final String PARAM_TASK_ID = "taskid";
    public static final String PARAM_VALUE               = "value";
    // 请求事件编号
    public static final String PARAM_EVENT_KEY           = "eventKey";
    // 统计任务JSON串
    public static final String PARAM_STATIS_TASK         = "statisticstask";
    public static final String PARAM_DATA = "data";
    private static final String PARAM_VERSION = "version";
    public static final String PARAM_USER_ID = "userid";
    public static final String PARAM_TARGET_ID = "targetid";
    private static final String PARAM_DETAIL_USER_ID = "detailuserid";
    /**
     * Appended after every phone number when PHONE_LIST joins its list, so the joined string ends
     * with this divider.
     */
    public static final String ITEM_DIVIDER = ";";
    private static final String PARAM_FROM = "from";
    private static final String PARAM_TO = "to";
    public static final String PARAM_BADGE_ID = "badgeid";
    private static final String PARAM_BUFF_ID = "buffid";

    private static final String PARAM_ANSWER = "answer";
    public static final String PARAM_DELTA = "delta";

    private static final String PARAM_MIUI_VERSION = "miui_version";

    private static final String PARAM_COUNTRY = "country";
    private static final String PARAM_LANGUAGE = "language";
    private static final String PARAM_IMEI = "imei";
    private static final String PARAM_PRODUCT = "product";
    public static final String PARAM_START_RANK = "startrank";
    public static final String PARAM_END_RANK = "endrank";
    public static final String PARAM_LEVEL = "level";
    /**
     * Set to "1" only for types where ResultParser.needJsonValue returns true.
     */
    public static final String PARAM_GZIP = "vip-gzip";
    public static final String PARAM_PHONE_LIST = "phoneList";
    public static final String PARAM_ANDROID_VER = "android_version";
    public static final String PARAM_REF = "uiref";
    public static final String PARAM_NAME = "name";
    private static final String PARAM_PHONE_NUM = "phoneNum";
    private static final String PARAM_DYNAMIC_ID = "dynamicid";
    public static final String PARAM_TIME = "time";
    private static final String PARAM_AWARD_SET = "awardset";
    private static final String PARAM_TASK_IDS = "taskids";
    public static final String PARAM_GROUP_ID = "groupId";
    public static final String PARAM_QR_CODE = "qrCode";
    public static final String PARAM_REQUEST_ID = "requestId";
    private static final String PARAM_ID = "id";
    public static final String PARAM_RECORDER_ID = "recorderId";
    public static final String PARAM_TIMESTAMP = "timestamp";
    public static final String PARAM_PRIVILEGE_ID = "privilege";
    private static final String PARAM_REQUEST_TIME = "requestTime";
    private static final String PARAM_TIMEZONE = "timeZone";

    private static final String PARAM_LOG = "clientlog";

    private RequestBuilder() {
    }

    /**
     * Any type outside GET_REQUEST falls back to POST, including INVALID and types with no URL_MAP
     * entry; for example RANK yields GET while TASK_BEGIN and SAVE_SETTING yield POST.
     */
    private static String getRequestMethod(RequestType type) {
        return GET_REQUEST.contains(type) ? "GET" : "POST";
    }

    /**
     * getRequestMethod reads this set only when build runs, after class loading has finished, so
     * declaring it below the method does not matter. Adding a type here switches that request from
     * POST to GET.
     */
    private static final Set<RequestType> GET_REQUEST = EnumSet.of(
            RequestType.IP,
            RequestType.USER_INFO,
            RequestType.CLASSIFIED_TASK,
            RequestType.USER_AWARD,
            RequestType.USER_UNGOT_AWARD,
            RequestType.LEVEL_LIST,
            RequestType.STATISTIC,
            RequestType.STATISTIC_PERFORMANCE,
            RequestType.USER_BUFF,
            RequestType.USER_ICON,
            RequestType.SYS_CONFIG,
            RequestType.BADGE_LIST,
            RequestType.BADGE,
            RequestType.BADGE_ICON_CONFIG,
            RequestType.RANK,
            RequestType.RANK_DETAIL,
            RequestType.USER_BANNER,
            RequestType.USER_PHONE,
            RequestType.TRAFFIC_MALL_DETAILS,
            //乐园首页请求
            RequestType.INDEX_PAGE_USER_INFO,
            RequestType.INDEX_PAGE_MESSAGE_LIST,
            RequestType.INDEX_PAGE_MENU,
            RequestType.INDEX_PAGE_CLICK_ITEM,
            RequestType.WEEKLY_RANK_LIST,
            RequestType.WEEKLY_RANK_HISTORY,
            RequestType.RANK_AWARD_DIRECTION,
            RequestType.LOTTERY_LIST,
            RequestType.SYS_NOTICE,

            RequestType.TASKS_OF_GROUP,
            RequestType.TASK_GROUPS,
            RequestType.TARGET_LIST,
            RequestType.SPECIAL,
            RequestType.TASK_DETAIL,
            RequestType.TARGET_DETAIL,
            RequestType.RECORDER_LIST,
            RequestType.RECORDER_DETAIL,
            RequestType.RECORDER_HISTORY,
            RequestType.LOAD_SETTING
    );

    /**
     * Package-private so RequestParamUtil can read it. A type with no entry sends no named
     * arguments, because getNamedParams then returns an empty array. Each ParamConfig pairs each
     * parameter name with the Java class its value is expected to have.
     */
    static final Map<RequestType, ParamConfig> PARAM_MAP = ContainerUtil.createMap(0);
    // 不需要登录认证的request
    public static final Set<RequestType> NORMAL_REQUEST = EnumSet.of(RequestType.INVALID);
    static {
        // This one ParamConfig instance is shared by TASK_BEGIN, TASK_AWARD, TASK_GIVE_UP,
        // TAKE_AWARDED_PACKAGE and LOTTERY_LIST, so each takes a single Long task id. LOTTERY_LIST
        // is also a GET type.
        final ParamConfig taskConfig = new ParamConfig(PARAM_TASK_ID, Long.class);
        PARAM_MAP.put(RequestType.TASK_BEGIN, taskConfig);
        PARAM_MAP.put(RequestType.TASK_AWARD, taskConfig);
        // TASK_END alone adds a String answer after the task id.
        PARAM_MAP.put(RequestType.TASK_END, new ParamConfig(PARAM_TASK_ID, Long.class, PARAM_ANSWER, String.class));
        PARAM_MAP.put(RequestType.TASK_GIVE_UP, taskConfig);
        PARAM_MAP.put(RequestType.TAKE_AWARDED_PACKAGE, taskConfig);
        PARAM_MAP.put(RequestType.CONVERT_TRAFFIC_INTO_EXPERIENCE, new ParamConfig(PARAM_TASK_ID, Long.class, PARAM_PHONE_NUM, String.class));
        // getRequestParams reads only the list from this entry and sends it joined into one
        // PARAM_DATA value instead of going through getNamedParams.
        PARAM_MAP.put(RequestType.PHONE_LIST, new ParamConfig(PARAM_REQUEST_ID, String.class, PARAM_PHONE_LIST, List.class));
        PARAM_MAP.put(RequestType.USER_UPDATE, new ParamConfig(PARAM_TIMEZONE, String.class));
        PARAM_MAP.put(RequestType.STATISTIC, new ParamConfig(PARAM_NAME, String.class));
        PARAM_MAP.put(RequestType.STATIS_UPLOAD, new ParamConfig(PARAM_TASK_ID, Long.class, PARAM_DELTA, Long.class, PARAM_TIMESTAMP, Long.class));
        PARAM_MAP.put(RequestType.STATIS_BATCH_UPLOAD, new ParamConfig(PARAM_EVENT_KEY, String.class, PARAM_STATIS_TASK, String.class));
        PARAM_MAP.put(RequestType.CLIENT_LOG, new ParamConfig(PARAM_LOG, String.class));
        PARAM_MAP.put(RequestType.LEVEL_LIST, new ParamConfig(PARAM_FROM, Integer.class, PARAM_TO, Integer.class));
        PARAM_MAP.put(RequestType.EXPIRE_BUFF, new ParamConfig(PARAM_BUFF_ID,Integer.class));
        PARAM_MAP.put(RequestType.SPECIAL_COUNT, new ParamConfig(PARAM_ID, Long.class));
        // The data argument is a BuffEnabled object rather than a boxed number or String; turning
        // it into a request value is left to ParamConfig.
        PARAM_MAP.put(RequestType.BUFF_ENABLED, new ParamConfig(PARAM_DATA, BuffEnabled.class));

        PARAM_MAP.put(RequestType.BADGE, new ParamConfig(PARAM_BADGE_ID, Long.class));
        PARAM_MAP.put(RequestType.RANK, new ParamConfig(PARAM_START_RANK, Integer.class, PARAM_END_RANK, Integer.class, PARAM_TIMESTAMP, Long.class));
        PARAM_MAP.put(RequestType.WEEKLY_RANK_LIST, new ParamConfig(PARAM_START_RANK, Integer.class, PARAM_END_RANK, Integer.class, PARAM_TIMESTAMP, Long.class));
        PARAM_MAP.put(RequestType.RANK_DETAIL, new ParamConfig(PARAM_DETAIL_USER_ID, Long.class));
        PARAM_MAP.put(RequestType.WEEKLY_RANK_HISTORY, new ParamConfig(PARAM_DETAIL_USER_ID, Long.class));
        PARAM_MAP.put(RequestType.SAVE_USER_PHONE, new ParamConfig(PARAM_PHONE_NUM, String.class));
        PARAM_MAP.put(RequestType.HIDE_TASK, new ParamConfig(PARAM_TASK_IDS, String.class));
        PARAM_MAP.put(RequestType.LOTTERY_LIST, taskConfig);

        PARAM_MAP.put(RequestType.INDEX_PAGE_CLICK_ITEM, new ParamConfig(PARAM_DYNAMIC_ID, Integer.class));
        PARAM_MAP.put(RequestType.DELETE_AWARD, new ParamConfig(PARAM_AWARD_SET, String.class));
        PARAM_MAP.put(RequestType.USE_AWARD, new ParamConfig(PARAM_ID, Long.class, PARAM_TIME, Long.class));

        PARAM_MAP.put(RequestType.TASKS_OF_GROUP, new ParamConfig(PARAM_GROUP_ID, Long.class));
        PARAM_MAP.put(RequestType.SPECIAL, new ParamConfig(PARAM_ID, Long.class));
        PARAM_MAP.put(RequestType.TASK_DETAIL, new ParamConfig(PARAM_TASK_ID, Long.class, PARAM_GROUP_ID, Long.class));
        PARAM_MAP.put(RequestType.TARGET_DETAIL, new ParamConfig(PARAM_TARGET_ID, Long.class));
        PARAM_MAP.put(RequestType.QR_CODE_END_TASK, new ParamConfig(PARAM_QR_CODE, String.class));

        PARAM_MAP.put(RequestType.RECORDER_DETAIL, new ParamConfig(PARAM_RECORDER_ID, Long.class));
        PARAM_MAP.put(RequestType.RECORDER_HISTORY, new ParamConfig(PARAM_RECORDER_ID, Long.class));
    }

    // NORMAL_REQUEST中的request不需要登录认证
    private static boolean isAuth(RequestType type) {
        return !NORMAL_REQUEST.contains(type);
    }

    /**
     * The VipRequest's positional arguments go straight into RequestParamUtil. An Object[] passed
     * to a varargs parameter becomes that parameter's array, not a single element. Method, auth
     * flag and named params then come from the tables above, and the shared fields are added last.
     * Exceptions are caught and logged rather than thrown. If one occurs before the Request is
     * constructed, the result is null, so callers must check for null.
     */
    public static Request build(final VipRequest vipRequest) {
        Request request = null;
        final RequestType type = vipRequest.getType();
        try {
            final RequestParamUtil paramUtil = new RequestParamUtil();
            paramUtil.setData(type, getParams(vipRequest));
            String method = getRequestMethod(type);
            final boolean auth = isAuth(type);
            // Type, method, auth flag and the parameter array are fixed here; addAdditionalParams
            // then writes the remaining fields into request.params.
            request = new Request(type, method, auth, getRequestParams(type, paramUtil));
            addAdditionalParams(request, vipRequest);
        } catch (Exception e) {
            MvLog.warn(RequestBuilder.class, "Fail to build request, type = %s, %s", type, e);
        }
        return request;
    }

    /**
     * Returns the path from URL_MAP, or null for a type with no entry such as INVALID. build does
     * not call this, so callers resolve the path themselves.
     */
    public static String getPath(final RequestType type) {
        return URL_MAP.get(type);
    }

    /**
     * Static initializers run in textual order, so the block below must stay after this
     * declaration for the map to be set when it is filled.
     */
    private static final Map<RequestType, String> URL_MAP = ContainerUtil.createMap(0);
    static {
        // Each path is a category prefix plus an action suffix; for example CLASSIFIED_TASK
        // becomes "/group" + "/alwaysdisplaytaskv2" = "/group/alwaysdisplaytaskv2".
        URL_MAP.put(RequestType.IP, CATEGORY_IP);
        URL_MAP.put(RequestType.USER_INFO, CATEGORY_USER);
        URL_MAP.put(RequestType.CLASSIFIED_TASK, CATEGORY_GROUP + ACTION_ALWAYS_DISPLAY_TASK);
        URL_MAP.put(RequestType.USER_AWARD, CATEGORY_USER + ACTION_AWARD);
        URL_MAP.put(RequestType.USER_UNGOT_AWARD, CATEGORY_USER + ACTION_NOT_OBTAINED_AWARD);
        URL_MAP.put(RequestType.DELETE_AWARD, CATEGORY_USER + ACTION_DELETE_AWARD);
        URL_MAP.put(RequestType.USE_AWARD, CATEGORY_USER + ACTION_USE_AWARD);
        URL_MAP.put(RequestType.TASK_BEGIN, CATEGORY_USER + ACTION_TASK_BEGIN);
        URL_MAP.put(RequestType.TASK_END, CATEGORY_USER + ACTION_TASK_END);

        /* 领取运营任务奖励 */
        URL_MAP.put(RequestType.TASK_AWARD, CATEGORY_USER + ACTION_TASK_AWARD);
        // TASK_AWARD, TAKE_AWARDED_PACKAGE and CONVERT_TRAFFIC_INTO_EXPERIENCE all go to
        // "/user/awardtask". They differ only in the arguments PARAM_MAP gives them:
        // CONVERT_TRAFFIC_INTO_EXPERIENCE adds a phone number after the task id.
        URL_MAP.put(RequestType.TAKE_AWARDED_PACKAGE, CATEGORY_USER + ACTION_TASK_AWARD);
        URL_MAP.put(RequestType.CONVERT_TRAFFIC_INTO_EXPERIENCE, CATEGORY_USER + ACTION_TASK_AWARD);

        URL_MAP.put(RequestType.LEVEL_LIST, CATEGORY_LEVEL + ACTION_LIST);
        // The suffix is a literal rather than an ACTION_ constant, giving "/phone/level".
        URL_MAP.put(RequestType.PHONE_LIST, CATEGORY_PHONE + "/level");
        URL_MAP.put(RequestType.USER_UPDATE, CATEGORY_USER + ACTION_UPDATE);
        URL_MAP.put(RequestType.STATISTIC, CATEGORY_TONGJI + ACTION_PAGE);
        URL_MAP.put(RequestType.STATIS_UPLOAD, CATEGORY_USER + ACTION_STATISTIC_TASK);
        URL_MAP.put(RequestType.STATIS_BATCH_UPLOAD, CATEGORY_USER + ACTION_BATCH_UPLOAD_RECORDER);
        URL_MAP.put(RequestType.STATISTIC_PERFORMANCE, CATEGORY_TONGJI + ACTION_PERF);
        URL_MAP.put(RequestType.USER_BUFF, CATEGORY_USER + ACTION_BUFF);
        // BADGE_ICON_CONFIG and USER_ICON differ only in the suffix, "/user/icon" versus
        // "/user/icon2".
        URL_MAP.put(RequestType.BADGE_ICON_CONFIG, CATEGORY_USER + ACTION_ICON);
        URL_MAP.put(RequestType.USER_ICON, CATEGORY_USER + ACTION_ICON2);
        URL_MAP.put(RequestType.SYS_CONFIG,CATEGORY_SYS+ACTION_CONFIG);

        URL_MAP.put(RequestType.TASK_GIVE_UP, CATEGORY_USER + ACTION_GIVE_UP_TASK);
        URL_MAP.put(RequestType.CLIENT_LOG, CATEGORY_LOG + ACTION_SAVE_LOG);

        URL_MAP.put(RequestType.EXPIRE_BUFF,CATEGORY_USER+ACTION_EXPIRE_BUFF);
        URL_MAP.put(RequestType.SPECIAL_COUNT, CATEGORY_SPECIAL + ACTION_COUNT);
        URL_MAP.put(RequestType.BUFF_ENABLED,CATEGORY_USER+ACTION_BUFF_ENABLE);

        URL_MAP.put(RequestType.BADGE_LIST, CATEGORY_BADGE + ACTION_LIST);
        URL_MAP.put(RequestType.BADGE, CATEGORY_BADGE + ACTION_GET);
        URL_MAP.put(RequestType.RANK, CATEGORY_RANK + ACTION_LIST);
        URL_MAP.put(RequestType.RANK_DETAIL, CATEGORY_RANK + ACTION_DETAILS);
        URL_MAP.put(RequestType.WEEKLY_RANK_LIST, CATEGORY_WEEKLY_RANK + ACTION_LIST);
        URL_MAP.put(RequestType.WEEKLY_RANK_HISTORY, CATEGORY_WEEKLY_RANK + ACTION_DETAILS);
        URL_MAP.put(RequestType.RANK_AWARD_DIRECTION, CATEGORY_WEEKLY_RANK + ACTION_NOTICE);
        URL_MAP.put(RequestType.USER_BANNER, CATEGORY_USER + ACTION_BANNER);
        URL_MAP.put(RequestType.USER_PHONE, CATEGORY_USER + ACTION_GET_PHONE);
        URL_MAP.put(RequestType.SAVE_USER_PHONE, CATEGORY_USER + ACTION_SET_PHONE);
        URL_MAP.put(RequestType.TRAFFIC_MALL_DETAILS, CATEGORY_STORE + ACTION_DETAILS);
        URL_MAP.put(RequestType.HIDE_TASK, CATEGORY_USER + ACTION_HIDE_TASK);

        //乐园首页页面api
        URL_MAP.put(RequestType.INDEX_PAGE_USER_INFO, CATEGORY_HOME + ACTION_USERINFO);
        URL_MAP.put(RequestType.INDEX_PAGE_MESSAGE_LIST, CATEGORY_HOME + ACTION_MESSAGE_LIST);
        URL_MAP.put(RequestType.INDEX_PAGE_MENU, CATEGORY_HOME + ACTION_MENU);
        URL_MAP.put(RequestType.LOTTERY_LIST, CATEGORY_LUCKY + ACTION_LOTTERY_LIST);
        URL_MAP.put(RequestType.SYS_NOTICE, CATEGORY_SYS + ACTION_NOTICE);
        URL_MAP.put(RequestType.INDEX_PAGE_CLICK_ITEM, CATEGORY_HOME + ACTION_CLICK);

        URL_MAP.put(RequestType.TASKS_OF_GROUP, CATEGORY_GROUP + ACTION_GET);
        URL_MAP.put(RequestType.TASK_GROUPS, CATEGORY_GROUP + ACTION_LIST);
        URL_MAP.put(RequestType.TARGET_LIST, CATEGORY_TARGET + ACTION_LIST);
        URL_MAP.put(RequestType.SPECIAL, CATEGORY_SPECIAL + ACTION_GET);
        URL_MAP.put(RequestType.TASK_DETAIL, CATEGORY_GROUP + ACTION_GROUP_TASK);
        URL_MAP.put(RequestType.TARGET_DETAIL, CATEGORY_TARGET + ACTION_TARGET);
        URL_MAP.put(RequestType.QR_CODE_END_TASK, CATEGORY_QR_CODE + ACTION_TASK_END);

        URL_MAP.put(RequestType.RECORDER_LIST, CATEGORY_RECORDER + ACTION_LIST);
        URL_MAP.put(RequestType.RECORDER_DETAIL, CATEGORY_RECORDER + ACTION_DETAIL);
        URL_MAP.put(RequestType.RECORDER_HISTORY, CATEGORY_RECORDER + ACTION_HISTORY);

        // LOAD_SETTING is in GET_REQUEST and SAVE_SETTING is not, so the same "/setting" category
        // is read with GET and written with POST.
        URL_MAP.put(RequestType.LOAD_SETTING, CATEGORY_SETTING + ACTION_GET);
        URL_MAP.put(RequestType.SAVE_SETTING, CATEGORY_SETTING + ACTION_SAVE);
    }

    /**
     * For PHONE_LIST with phones ["a", "b"], the loop builds "a;b;" and the method returns
     * {"data", "a;b;"}; an empty list gives {"data", ""}. Every other type delegates to
     * getNamedParams, which yields an empty array when the type has no PARAM_MAP entry or no
     * arguments were given.
     */
    private static String[] getRequestParams(RequestType type, RequestParamUtil paramUtil) {
        if (type == RequestType.PHONE_LIST) {
            StringBuilder item = new StringBuilder();
            final List<String> phoneList = paramUtil.getPhoneLevelList();
            for (String phone : phoneList) {
                item.append(phone).append(ITEM_DIVIDER);
            }
            return new String[]{PARAM_DATA, item.toString()};
        }

        return paramUtil.getNamedParams();
    }

    /**
     * The returned array is handed to RequestParamUtil as is.
     */
    private static Object[] getParams(VipRequest needParams) {
        return needParams.getParams();
    }

    //给request添加必要的参数。
    private static void addAdditionalParams(Request request, VipRequest vipRequest) {
        // Order matters here. uiref and the optional gzip flag go first, then the shared device
        // fields. The caller's own map goes last through putAll, so a key present there, such as
        // requestId, replaces the value generated here.
        if (request != null) {
            request.params.easyPut(RequestBuilder.PARAM_REF, SourceStatisticsHelper.addSourcePrefixIfNeed(vipRequest.getRef()));
            if (ResultParser.needJsonValue(request.type))
            {
                request.params.easyPut(RequestBuilder.PARAM_GZIP, "1");
            }
            addAdditionalParams(request.params);
            if(ContainerUtil.hasData(vipRequest.getParamsInMap())){
                request.params.putAll(vipRequest.getParamsInMap());
            }
        }
    }

    /**
     * Public so other callers can attach the same shared fields to any map. A null argument yields
     * a new EasyMap, and the filled map is returned for chaining. Each call makes a fresh
     * requestId and reads the current time and default Locale at call time. For a device set to
     * Chinese (China), for example, country is "CN" and language is "zh".
     */
    public static EasyMap<String, String> addAdditionalParams(EasyMap<String, String> params) {
        if (params == null)
        {
            params = new EasyMap<String, String>();
        }
        params.easyPut(PARAM_REQUEST_ID, getRequestId())
                .easyPut(PARAM_REQUEST_TIME, String.valueOf(System.currentTimeMillis()))
                .easyPut(PARAM_MIUI_VERSION, DeviceHelper.MIUI_VERSION)
                .easyPut(PARAM_VERSION, VERSION)
                .easyPut(PARAM_PRODUCT, DeviceHelper.PRODUCT)
                .easyPut(PARAM_COUNTRY, Locale.getDefault().getCountry())
                .easyPut(PARAM_LANGUAGE, Locale.getDefault().getLanguage())
                .easyPut(PARAM_IMEI, DeviceHelper.getDeviceId())
                .easyPut(PARAM_ANDROID_VER, Build.VERSION.RELEASE);

        return params;
    }

    /**
     * UUID.toString gives 36 characters in 8-4-4-4-12 hex groups joined by hyphens. Keeping the
     * first 16 gives 8 hex digits, a hyphen, 4 hex digits, a hyphen and 2 more hex digits, the
     * first of which is the version digit "4" for random UUIDs.
     */
    private static String getRequestId(){
        return UUID.randomUUID().toString().substring(0, 16);
    }
}
