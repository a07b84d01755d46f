/*
 * Holds one task with its state code, counts, awards, client extension (cExt) and condition, and
 * derives display and behaviour flags from those fields. Most queries read cExt. When cExt is null
 * they give fixed answers: position 1, daily-limited true, and question, action and extra-download
 * checks false. cExt and taskCondition are transient, so they are not written by Java
 * serialization, and a deserialized copy answers those queries with the fallbacks. setParent
 * stores a plain reference to another task, and getParent returns it.
 */
package com.xiaomi.vip.protocol;

import android.text.TextUtils;

import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.VipUtils;

import java.io.Serializable;
import java.util.Arrays;

public class TaskInfo implements IProtocol, Serializable {
    private static final long serialVersionUID = -2081624618721177518L;

    /**
     * These are the codes stored in stat. isValid accepts only 0, 1 and 2 (NEW, ONGOING, AWARD).
     */
    public static final int STATE_UNAVAILABLE = -1;
    public static final int STATE_NEW = 0;
    public static final int STATE_ONGOING = 1;
    public static final int STATE_AWARD = 2;
    public static final int STATE_EXPIRED = 3;
    public static final int STATE_DONE = 4;

    public long id;
    public String name = "";
    public long validTAS;
    public String cUrl;
    public String cImg;
    public transient TaskExtInfo cExt;
    /**
     * getScore and setScore read and write this field, not score below, and toString prints it
     * under the label score.
     */
    public int groupTaskScore;
    public int score;
    public int finishCount;
    public int targetCount;
    /**
     * volatile makes a state written on one thread, for example by UserTasks.updateTaskState,
     * visible to readers on other threads.
     */
    public volatile int stat;
    public AwardInfo[] awards;
    public transient TaskCondition taskCondition;
    public DescriptionInfo[] descriptions;

    public boolean grey;

    public boolean isSubTask;
    public boolean noGiveUp;  // to indicate sub task cannot be GiveUp
    private TaskInfo mParent;

    /**
     * These start at -1 instead of the default 0.
     */
    public long bestTimeScore = -1, latestTimeScore = -1;
    public int  bestTimePosition = -1, latestTimePosition = -1;

    public String taskType;
    public String chances;

    public TaskInfo getParent() {
        return mParent;
    }

    public void setParent(TaskInfo task) {
        mParent = task;
    }

    /* check if stat is NEW, ONGOING or AWARD */
    public boolean isValid() {
        // Example: stat 2 gives true, while stat 3 (EXPIRED), -1 or 4 gives false.
        return stat > -1 && stat <= 2;
    }

    public boolean isDailyLimited() {
        /* tasks without cExt count as limited */
        return cExt == null || isAtPosition(1);
    }

    public boolean hasSubTaskList() {
        return taskCondition != null && ContainerUtil.hasData(taskCondition.subTaskList);
    }

    public boolean isQuestionTask() {
        return cExt != null && ContainerUtil.hasData(cExt.cExtQuestions);
    }

    public boolean hasCommand(String command) {
        return VipUtils.hasCommand(command, cExt);
    }

    public boolean hasAction() {
        return cExt != null && cExt.action != null;
    }

    public boolean hasActivity() {
        return hasAction() && ContainerUtil.hasData(cExt.action.activity);
    }

    public boolean isCustomTask() {
        return !TextUtils.isEmpty(cUrl);
    }

    public boolean hasExtraDownload() {
        return cExt != null && !TextUtils.isEmpty(cExt.app) && !TextUtils.isEmpty(cExt.extraDownload);
    }

    /**
     * getPosition falls back to 1 without cExt, so such a task matches 1 but not 0. UserTasks
     * relies on this to keep reference tasks with no cExt visible.
     */
    public boolean isAtPosition(long positionValue) {
        return positionValue == getPosition();
    }

    public long getPosition() {
        return cExt != null ? cExt.getPosition() : 1;
    }

    public int getAwardsCount() {
        return ContainerUtil.getSize(awards);
    }

    public String getFirstAwardIconUrl() {
        return getAwardsCount() > 0 ? getAwardsByIndex(0).cImg : null;
    }

    public String getFirstAwardName() {
        return getAwardsCount() > 0 ? getAwardsByIndex(0).name : null;
    }

    public AwardInfo getAwardsByIndex(int i) {
        // The index is not range-checked, so the caller must keep i below getAwardsCount() or the
        // array access throws.
        return ContainerUtil.isEmpty(awards) ? null : awards[i];
    }

    public int getScore() {
        return groupTaskScore;
    }

    public void setScore(int score) {
        groupTaskScore = score;
    }

    @Override
    public String toString() {
        return "TaskInfo{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", validTAS=" + validTAS +
                ", cUrl='" + cUrl + '\'' +
                ", cImg='" + cImg + '\'' +
                ", cExt=" + cExt +
                ", score=" + getScore() +
                ", finishCount=" + finishCount +
                ", targetCount=" + targetCount +
                ", stat=" + stat +
                ", awards=" + Arrays.toString(awards) +
                ", taskCondition=" + taskCondition +
                ", grey=" + grey +
                ", isSubTask=" + isSubTask +
                ", bestTimeScore=" + bestTimeScore +
                ", latestTimeScore=" + latestTimeScore +
                ", bestTimePosition=" + bestTimePosition +
                ", latestTimePosition=" + latestTimePosition +
                ", taskType='" + taskType + '\'' +
                ", chances='" + chances + '\'' +
                '}';
    }
}
