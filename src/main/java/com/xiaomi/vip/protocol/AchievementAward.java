/*
 * Wraps one badge award; Achievement's award accessors unwrap its clientTask.
 */
package com.xiaomi.vip.protocol;

import java.io.Serializable;

public class AchievementAward implements Serializable, IProtocol {
    public AchievementTaskInfo clientTask;
}
