/*
 * Holds one index-page message: a type string, for which two constants are defined, alongside a
 * flattened task, a dynamic item and description lines.
 */
package com.xiaomi.vip.protocol;

import java.util.Arrays;

public class IndexPageMessageInfo implements IProtocol {
    public static final String TYPE_TASK = "client-task";
    public static final String TYPE_DYNAMIC_MESSAGE = "dynamic-item";

    /**
     * Nothing here limits it to the two constants above, and the class itself never reads it
     * except in toString.
     */
    public String type;
    public TaskInfo flattenedTask;
    public DynamicInfo dynamicDisplayItem;
    public DescriptionInfo[] descriptions;

    @Override
    public String toString() {
        return "IndexPageMessageInfo{" +
                "type='" + type + '\'' +
                ", flattenedTask=" + flattenedTask +
                ", descriptions=" + Arrays.toString(descriptions) +
                '}';
    }
}
