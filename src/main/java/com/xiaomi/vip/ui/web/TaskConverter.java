/*
 * Turns a task model into JSON text, or into a JavaScript declaration around that JSON, for a web
 * page, and also emits a JavaScript object that maps each request type. getTaskObject either
 * serializes the whole task as raw JSON or fills TASK_TEMPLATE from helpers that build the awards,
 * sub-tasks, descriptions, questions and elapsed-time strings. It also reads the user's level,
 * tasks and info from VipModel at call time. Every list helper shares addItem's comma rule, and
 * string values pass through esc so that quotes and backslashes cannot end a JSON string early.
 */
package com.xiaomi.vip.ui.web;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.AwardInfo;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.LevelInfo;
import com.xiaomi.vip.protocol.Option;
import com.xiaomi.vip.protocol.Question;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.Specials;
import com.xiaomi.vip.protocol.SubTask;
import com.xiaomi.vip.protocol.TaskCustomContent;
import com.xiaomi.vip.protocol.TaskExtInfo;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.TaskType;
import com.xiaomi.vip.protocol.UserInfo;
import com.xiaomi.vip.protocol.UserTasks;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.ProtoUtils;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Convert task info from java to javascript, aka: json format
 */
public class TaskConverter {

    static final String TAG = "TaskConverter";

    static final String JS_REQ_TYPE = "var RequestType = {%s};";
    /**
     * Key and quoted value of one request type, for example USER_INFO becomes
     * user_info:'USER_INFO'.
     */
    static final String JS_REQ = "%s:'%s'";

    static final String JS_TASK = "var TaskInfo = %s;";
    /**
     * Fields filled with %s inside quotes must be escaped first, while id and time are written as
     * bare numbers.
     */
    static final String AWARD = "{\"id\" : %d, \"name\" : \"%s\", \"wCont\": \"%s\", \"cont\": \"%s\", \"time\": %d," +
            " \"icon\": \"%s\" }";
    /**
     * The placeholders take the arguments of getTaskObject in this exact order, so adding a field
     * means changing both together. The unquoted %s fields (available, awards, ext, config,
     * shareEnabled) receive ready-made JSON literals, and subTasks, description and questions
     * receive comma-joined items inside the brackets written here.
     */
    static final String TASK_TEMPLATE = "{"
            + "\"id\": %d,"
            + "\"name\": \"%s\","
            + "\"score\": %d,"
            + "\"info\": \"%s\","
            + "\"state\": %d,"
            + "\"available\": %s,"
            + "\"awards\": %s,"
            + "\"action\": \"%s\","
            + "\"brief\": \"%s\","
            + "\"content\": \"%s\","
            + "\"img\": \"%s\", "
            + "\"subTasks\": [%s], "
            + "\"description\": [%s],"
            + "\"questions\":[%s],"
            + "\"tipSpecialId\":%d,"
            + "\"tipsCount\":%d,"
            + "\"latestTimeScore\": \"%s\","
            + "\"latestTimePosition\": %d,"
            + "\"bestTimeScore\": \"%s\","
            + "\"bestTimePosition\": %d,"
            + "\"shareEnabled\": %s,"
            + "\"taskType\": \"%s\","
            + "\"ext\": %s,"
            + "\"config\": %s"
            + "}";
    static final String JS_CUSTOM_CONTENT = "{\"id\": \"%s\", \"content\": \"%s\"}";
    static final String JS_QUESTIONS = "{\"id\": \"%s\", \"content\": \"%s\", \"correctContent\": \"%s\", \"correctImgUrl\": \"%s\", \"wrongContent\": \"%s\", \"wrongImgUrl\": \"%s\", \"correctUrl\": \"%s\", \"wrongUrl\": \"%s\", \"options\":[%s]}";
    static final String JS_OPTION = "{\"id\": \"%s\", \"content\": \"%s\", \"tips\": \"%s\", \"correct\": %s}";
    /**
     * Used when a task has neither its own image nor an installed app to take an icon from.
     */
    static final String DEFAULT_ICON = "resicon://icon_task";
    static final String DEFAULT_AWARD_ICON = "resicon://icon_award_normal";
    static final String JS_SUBTASK = "{\"id\": %d, \"img\": \"%s\", \"desp\": \"%s\", \"targetCount\": %d, \"finishCount\": %d}";
    /**
     * Durations in milliseconds, used by formatElapsedTime to split a score into days, hours,
     * minutes and seconds.
     */
    static final long DAY = TimeUnit.DAYS.toMillis(1L);
    static final long HOUR = TimeUnit.HOURS.toMillis(1L);
    static final long MINUTE = TimeUnit.MINUTES.toMillis(1L);
    static final long SECOND = TimeUnit.SECONDS.toMillis(1L);

    static final String LOTTERY = "lottery";
    static final String QUESTION_TAG = "question";
    /**
     * Sent as the task config when getConfig finds LOTTERY in the task URL.
     */
    static final String LOTTERY_LIST_CONFIG = "{\"lotteryList\":true}";

    private TaskConverter() {
    }

    /**
     * A null task gives an empty jsTask, so the result is the empty string rather than a
     * declaration with no value.
     */
    public static String getTaskDeclaration(TaskInfo task) {
        String jsTask = getTaskObject(task);
        return !TextUtils.isEmpty(jsTask) ? VipUtils.formatEnglish(JS_TASK, jsTask) : "";
    }

    public static String getRequestTypeJs() {
        StringBuilder sb = new StringBuilder();
        // Builds the body of var RequestType = {user_info:'USER_INFO',...}; with one entry per
        // enum constant in declaration order.
        for (RequestType type : RequestType.values()) {
            addItem(sb, JS_REQ, type.name().toLowerCase(Locale.ROOT), type.name());
        }
        return VipUtils.formatEnglish(JS_REQ_TYPE, sb.toString());
    }

    private static void addItem(StringBuilder sb, String item, Object... params) {
        addItem(sb, false, item, params);
    }

    /**
     * A comma is written when firstElem is set or the builder already holds more than one
     * character. Builders that start empty therefore get no comma before their first item, and
     * getAwardJs, whose builder starts with "[", passes i > 0 to force commas after the first
     * award.
     */
    private static void addItem(StringBuilder sb, boolean firstElem, String item, Object... params) {
        if (firstElem || sb.length() > 1) {
            sb.append(",");
        }
        sb.append(VipUtils.formatEnglish(item, params));
    }

    private static boolean getTaskAvailability(TaskInfo taskInfo) {
        // Sent to the page as the unquoted boolean of the available field.
        return !taskInfo.grey && taskInfo.isValid();
    }

    public static String getTaskObject(final TaskInfo taskInfo) {
        String jsTask;
        if (taskInfo == null) {
            MvLog.debug(TAG, "getTaskObject, taskInfo = null");
            jsTask = "";
        } else if (isNeedRawJson(taskInfo)) {
            jsTask = JsonParser.toJson(taskInfo);

        } else {
            // Without an ungreyed Tips special, tipSpecialId and tipsCount are both sent as 0.
            Specials tipSpecial = getTipSpecial();
            long tipId = 0;
            int tipCount = 0;
            if (tipSpecial != null) {
                tipId = tipSpecial.id;
                tipCount = tipSpecial.remainCount;
            }
            Context context = MiVipAppDelegate.getApp();
            // getHtml is not wrapped in esc because it already doubles backslashes and replaces
            // double quotes with single quotes. shareEnabled is always false here.
            jsTask = VipUtils.formatEnglish(TASK_TEMPLATE, taskInfo.id, esc(taskInfo.name), taskInfo.getScore(),
                    esc(TaskUtils.getTaskDisplayInfo(context, taskInfo)), taskInfo.stat, getTaskAvailability(taskInfo),
                    getAwardJs(taskInfo.awards), esc(getActionString(taskInfo, context)),
                    esc(getBrief(taskInfo.cExt)), getHtml(taskInfo.cExt),
                    getCustomIcon(taskInfo.cExt, taskInfo.cImg, DEFAULT_ICON), getSubTaskJs(taskInfo),
                    getDescriptions(taskInfo), getQuestions(taskInfo), tipId, tipCount,
                    formatElapsedTime(taskInfo.latestTimeScore), taskInfo.latestTimePosition,
                    formatElapsedTime(taskInfo.bestTimeScore), taskInfo.bestTimePosition,
                    false, taskInfo.taskType, getExtension(taskInfo.cExt),
                    getConfig(taskInfo));
            // The formatted string is checked as JSON, and an unescaped quote in any field makes
            // this throw instead of handing the page broken text.
            if (!JsonParser.isJsonValid(jsTask)) {
                MvLog.warn(TAG, "getTaskObject, invalid json: %s", jsTask);
                throw new IllegalStateException(VipUtils.formatEnglish(
                        "invalid JSON from task info, id: %d, name: %s",
                        taskInfo.id, taskInfo.name));
            }
            MvLog.debug(TAG, "getTaskObject, jsTask = %s", jsTask);
        }
        return jsTask;
    }

    /** Escapes a text for a JSON string of the templates. */
    private static String esc(String text) {
        // Backslashes are doubled before quotes are escaped; done the other way round, the
        // backslash added for a quote would be doubled again.
        return text == null ? null : text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Specials getTipSpecial() {
        LevelInfo levelInfo = VipModel.getUserLevel();
        // Returns the first special in list order whose type is exactly "Tips" and whose grey flag
        // reads false.
        if (levelInfo != null && ContainerUtil.hasData(levelInfo.specials)) {
            for (Specials specials : levelInfo.specials) {
                if ("Tips".equals(specials.type) && !ProtoUtils.intAsBool(specials.grey)) {
                    return specials;
                }
            }
        }
        return null;
    }

    private static String getAwardJs(final AwardInfo[] array) {
        // Produces a JSON array, and "[]" when the array is null or empty.
        StringBuilder sb = new StringBuilder("[");
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                AwardInfo awardInfo = array[i];
                addItem(sb, i > 0, AWARD, awardInfo.id, esc(awardInfo.name),
                        esc(JsUtils.replaceLineBreak(awardInfo.wCont)), esc(JsUtils.replaceLineBreak(awardInfo.cont)),
                        awardInfo.getTime(), getCustomIcon(awardInfo.cExt, awardInfo.cImg, DEFAULT_AWARD_ICON));
            }
        }
        sb.append("]");
        return sb.toString();
    }

    private static String getCustomIcon(TaskExtInfo cExt, String cImg, String defaultIcon) {
        String img;
        if (!TextUtils.isEmpty(cImg)) {
            img = cImg;
        } else if (cExt != null && !TextUtils.isEmpty(cExt.app) && VipUtils.isAppInstalled(cExt.app)) {
            img = "appicon://" + cExt.app;
        } else {
            img = defaultIcon;
        }
        return img;
    }

    private static String getActionString(TaskInfo taskInfo, Context context) {
        // A configured caption wins; otherwise stat 0, 1 and 2 map to the start, ongoing and
        // take-award strings, and any other state gives an empty caption.
        String action = TaskUtils.getConfiguredButtonCaption(context, taskInfo);
        if (TextUtils.isEmpty(action)) {
            switch (taskInfo.stat) {
                case 0:
                    action = context.getString(R.string.task_start);
                    break;
                case 1:
                    action = context.getString(R.string.task_ongoing);
                    break;
                case 2:
                    action = context.getString(R.string.task_take_award);
                    break;
                default:
                    action = "";
            }
        }
        return action;
    }

    private static String getBrief(TaskExtInfo cExt) {
        String brief = "";
        if (cExt != null && !TextUtils.isEmpty(cExt.brief)) {
            brief = cExt.brief;
        }
        return brief;
    }

    /**
     * Double quotes become single quotes instead of being escaped, so the HTML can sit in a JSON
     * string without further escaping.
     */
    private static String getHtml(TaskExtInfo cExt) {
        String html = "";
        if (cExt != null && !TextUtils.isEmpty(cExt.html)) {
            html = JsUtils.replaceLineBreak(cExt.html);
        }
        return html.replace("\\", "\\\\").replace("\"", "'");
    }

    private static String getSubTaskJs(final TaskInfo taskInfo) {
        StringBuilder sb = new StringBuilder();
        // The result is the body of the subTasks array, and the else branch emits a single entry
        // built from the task itself.
        if (taskInfo.hasSubTaskList()) {
            UserTasks tasks = VipModel.getUserTasks();
            for (SubTask subTask : taskInfo.taskCondition.subTaskList) {
                long id;
                int targetCount;
                int finishCount;
                String desp;
                TaskExtInfo cExt;
                String cImg;
                boolean hasOwnTask = true;
                // Sub-tasks of a CombineTask carry a full task model, so their id, name and images
                // come from it. Other sub-tasks fall back to the user's task list for the
                // extension and image.
                if (TaskType.isTaskTypeMatch(taskInfo, "CombineTask")) {
                    id = subTask.taskInfo.id;
                    desp = subTask.taskInfo.name;
                    cExt = subTask.taskInfo.cExt;
                    cImg = subTask.taskInfo.cImg;
                    hasOwnTask = isTaskVisible(subTask.taskInfo);
                } else {
                    id = subTask.taskId;
                    desp = subTask.description;
                    cExt = getExtension(subTask, tasks);
                    cImg = getCustomImage(subTask, tasks);
                }
                targetCount = subTask.targetCount;
                finishCount = subTask.finishCount;
                // Combined sub-tasks that isTaskVisible rejects are left out of the array, so the
                // array can be shorter than subTaskList.
                if (hasOwnTask) {
                    addItem(sb, JS_SUBTASK, id, getCustomIcon(cExt, cImg, DEFAULT_ICON), esc(desp), targetCount,
                            finishCount);
                }
            }
        } else {
            getWithoutSubTasks(taskInfo, sb);
        }
        return sb.toString();
    }

    private static void getWithoutSubTasks(TaskInfo taskInfo, StringBuilder sb) {
        // Defaults to 1 target and 0 finished. For example a task with no targetCount and stat 2
        // becomes 1 of 1, while stat 0 stays 0 of 1.
        int targetCount = 1;
        int finishCount = 0;
        // For the all_limit_award command, progress is the user's daily task count: target from
        // dTaskN, finished from todayTaskN.
        if (taskInfo.hasAction() && "all_limit_award".equals(taskInfo.cExt.action.command)) {
            UserInfo userInfo = VipModel.getUserInfo();
            if (userInfo != null) {
                targetCount = userInfo.dTaskN;
                finishCount = userInfo.todayTaskN;
            } else {
                MvLog.warn(TAG, "getWithoutSubTasks, convert ALL_LIMIT_AWARD but user info is null");
                // With no user info yet, requests it and emits the 1/0 defaults for this
                // conversion.
                CommandCenter.sendSimpleRequest(VipRequest.buildRequest(RequestType.USER_INFO));
            }
        } else if (taskInfo.targetCount > 0) {
            targetCount = taskInfo.targetCount;
            finishCount = taskInfo.finishCount;
        } else if (taskInfo.stat >= 2) {
            finishCount = 1;
        }
        // The brief from cExt is preferred as the sub-task text, and the task name is used when
        // the brief is absent or empty.
        String desp = taskInfo.cExt != null && !TextUtils.isEmpty(taskInfo.cExt.brief)
                ? taskInfo.cExt.brief : taskInfo.name;
        sb.append(VipUtils.formatEnglish(JS_SUBTASK, taskInfo.id,
                getCustomIcon(taskInfo.cExt, taskInfo.cImg, DEFAULT_ICON),
                esc(desp), targetCount, finishCount));
    }

    private static boolean isTaskVisible(final TaskInfo task) {
        // A task without cExt always counts as visible; otherwise visibility depends on whether
        // its app is installed.
        return task.cExt == null || !TaskUtils.isTaskUnavailable(task, VipUtils.isAppInstalled(task.cExt.app));
    }

    private static TaskExtInfo getExtension(final SubTask subTask, final UserTasks userTasks) {
        TaskExtInfo cExt;
        // The sub-task's own extension wins; only when it is null is the matching task in
        // userTasks consulted.
        cExt = subTask.cExt;
        if (cExt == null) {
            TaskInfo realTask = userTasks.getTask(subTask.taskId);
            if (realTask != null) {
                cExt = realTask.cExt;
            }
        }
        return cExt;
    }

    private static String getCustomImage(final SubTask subTask, final UserTasks userTasks) {
        // Returns an empty string when the task is not in userTasks, so getCustomIcon falls
        // through to the app icon or the default.
        TaskInfo realTask = userTasks.getTask(subTask.taskId);
        return realTask != null ? realTask.cImg : "";
    }

    private static String getDescriptions(final TaskInfo taskInfo) {
        StringBuilder sb = new StringBuilder();
        if (taskInfo.cExt != null && ContainerUtil.hasData(taskInfo.cExt.description)) {
            for (TaskCustomContent content : taskInfo.cExt.description) {
                // Entries whose id or content is empty are skipped, not written as blanks.
                if (!TextUtils.isEmpty(content.id) && !TextUtils.isEmpty(content.content)) {
                    addItem(sb, JS_CUSTOM_CONTENT, content.id, esc(JsUtils.replaceLineBreak(content.content)));
                }
            }
        }
        return sb.toString();
    }

    private static String getQuestions(final TaskInfo taskInfo) {
        StringBuilder sb = new StringBuilder();
        if (taskInfo.cExt != null && ContainerUtil.hasData(taskInfo.cExt.cExtQuestions)) {
            for (Question question : taskInfo.cExt.cExtQuestions) {
                // The question fields are placed in the order of JS_QUESTIONS, and the options are
                // inserted as an already joined list.
                addItem(sb, JS_QUESTIONS, question.questionId, esc(question.content), esc(question.correctAnswerContent),
                        question.correctAnswerImgUrl, esc(question.wrongAnswerContent), question.wrongAnswerImgUrl,
                        question.correctAnswerHtmlUrl, question.wrongAnswerHtmlUrl,
                        getOptions(question));
            }
        }
        return sb.toString();
    }

    private static String getOptions(final Question question) {
        StringBuilder sb = new StringBuilder();
        if (ContainerUtil.hasData(question.options)) {
            for (Option option : question.options) {
                // correct fills an unquoted placeholder, so it appears in the JSON as a bare
                // boolean.
                addItem(sb, JS_OPTION, option.id, esc(option.content), esc(option.tips), option.correct);
            }
        }
        return sb.toString();
    }

    private static String formatElapsedTime(final long latestTimeScore) {
        String stime;
        // A negative score means no time and gives an empty string.
        if (latestTimeScore < 0) {
            stime = "";
        } else {
            Context context = MiVipAppDelegate.getApp();
            StringBuilder sb = new StringBuilder();
            // Each call appends one unit and passes on the remainder. For example 61500 ms yields
            // no days or hours, 1 minute, 1 second and 500 left over.
            long remain = addTimeUnit(sb, context, R.string.days, latestTimeScore, DAY);
            remain = addTimeUnit(sb, context, R.string.hours, remain, HOUR);
            remain = addTimeUnit(sb, context, R.string.minutes, remain, MINUTE);
            remain = addTimeUnit(sb, context, R.string.seconds, remain, SECOND);
            // Milliseconds are shown only for scores under an hour, so 61500 ms also shows its 500
            // ms. A score of 0 produces no units at all and returns an empty string.
            if (latestTimeScore < HOUR) {
                addTimeUnit(sb, context, R.string.millis, remain, 1);
            }
            stime = sb.toString();
        }
        return stime;
    }

    private static long addTimeUnit(final StringBuilder sb, final Context context, final int id, final long time,
            final long duration) {
        // Integer division gives the whole units. A count of zero appends nothing, and the
        // returned remainder is what is left for the next smaller unit.
        long count = time / duration;
        if (count > 0) {
            sb.append(context.getString(id, count));
        }
        return time - (count * duration);
    }

    private static String getExtension(final TaskExtInfo cExt) {
        // A missing extension becomes an empty JSON object, so the unquoted ext field stays valid
        // JSON.
        String ext = "{}";
        if (cExt != null) {
            ext = JsonParser.toJson(cExt);
        }
        return ext;
    }

    private static String getConfig(final TaskInfo taskInfo) {
        // The lottery config is chosen only when LOTTERY occurs after the first character of cUrl;
        // a match at index 0 returns "{}".
        if (!TextUtils.isEmpty(taskInfo.cUrl) && taskInfo.cUrl.indexOf(LOTTERY) > 0) {
            return LOTTERY_LIST_CONFIG;
        }
        return "{}";
    }

    private static boolean isNeedRawJson(final TaskInfo taskInfo) {
        // Custom tasks whose URL mentions QUESTION_TAG still go through the template, so their
        // questions and options are rendered by getQuestions.
        return taskInfo.isCustomTask() && !taskInfo.cUrl.contains(QUESTION_TAG);
    }

}
