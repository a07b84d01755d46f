/*
 * Holds the settings parsed for LOAD_SETTING: an update time and a map from setting keys, such as
 * the three constants here, to on/off values.
 */
package com.xiaomi.vip.protocol;

import java.util.Map;

public class SettingsInfo implements IProtocol {

    public static final String AUTO_CHECK_DESKTOP_SHORTCUTS = "AutoCheckDesktopShortcuts";
    public static final String NOT_SHOW_IN_OVERALL_RANKINGS = "NotShowInAllLeaderboard";
    public static final String NOT_SHOW_IN_WEEKLY_RANKINGS = "NotShowInWeekLeaderboard";

    public long updateTime;
    public Map<String, Boolean> userSettingMap;

}
