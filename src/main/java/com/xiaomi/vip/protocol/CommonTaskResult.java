/*
 * Carries an array of updated task entries; GiveupResult extends it and appends this string form
 * to its own.
 */
package com.xiaomi.vip.protocol;

import java.util.Arrays;

public class CommonTaskResult implements IProtocol {
    public UpdatedTaskInfo[] updatedTaskInfos;

    @Override
    public String toString() {
        return "CommonTaskResult{" +
                "updatedTaskInfos=" + Arrays.toString(updatedTaskInfos) +
                '}';
    }
}
