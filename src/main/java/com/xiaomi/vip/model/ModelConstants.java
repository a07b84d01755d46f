/*
 * Shared string keys and source values used to pass targets, tabs, task data and origin tags
 * between components.
 */
package com.xiaomi.vip.model;

public class ModelConstants {
    /**
     * The private constructor keeps the class from being instantiated, so only its static members
     * are used.
     */
    private ModelConstants() {
    }

    public static final String TARGET_KEY = "target";
    public static final String BACK_ACTIVITY_KEY = "ActivityOnBack";
    public static final String TAB_KEY = "Tab";
    public static final String RECORD_EVENT_KEY = "record";
    public static final String TASK_DATA_KEY = "taskdata";
    public static final String TASK_ID_KEY = "task";
    public static final String TASK_COUNT_KEY = "taskcount";
    public static final String ORIGINAL_SOURCE = "originalSource";
    public static final String PUSH_TAG = "pushTag";
    public static final String CATEGORY_KEY = "group";
    public static final String SOURCE_VALUE_PUSH = "vipPush";
    public static final String SOURCE_VALUE_SHORTCUT = "vipShortcut";

    public static final String REF_DIVIDER = "-";


}
