package com.xiaomi.vip.protocol;

/**
 * this class is to return task score and user score after complete some task.
 */
public class TaskScore extends CommonTaskResult {
    /**
     * The user's score, returned together with the task result from the parent class after a task
     * completes.
     */
    public int userScore;

    @Override
    public String toString() {
        return "TaskScore{" +
                "userScore=" + userScore +
                "}" + super.toString();
    }
}
