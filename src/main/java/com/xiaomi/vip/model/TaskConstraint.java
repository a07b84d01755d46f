/*
 * Reports a daily task limit and today's task count.
 */
package com.xiaomi.vip.model;

public interface TaskConstraint {

    int getDailyTaskLimit();

    int getTodayTaskNum();

}
