/*
 * Plain holder whose public fields supply today's task count and the daily task limit through the
 * constraint getters.
 */
package com.xiaomi.vip.model;

public class MessageTaskConstraint implements TaskConstraint {

    @Override
    public int getTodayTaskNum() {
        return todayTaskNum;
    }

    @Override
    public int getDailyTaskLimit() {
        return dailyTaskLimit;
    }

    /**
     * These fields are set directly by callers, and the getters return them unchanged.
     */
    public int todayTaskNum;
    public int dailyTaskLimit;

    @Override
    public String toString() {
        return "MessageTaskConstraint{" +
                "todayTaskNum=" + todayTaskNum +
                ", dailyTaskLimit=" + dailyTaskLimit +
                '}';
    }
}
