/*
 * Tab screen with three tabs: tasks, targets and categories, where targets is the default. Each
 * tab id is equal to its position. That lets the same constants choose the title, the statistics
 * key and the fragment class for each tab. Titles come from the server's SysConfig when it has a
 * non-empty value and otherwise from local string resources. createTabMapping maps
 * case-insensitive names to tab ids. Activity results are passed on to the fragment of the current
 * tab.
 */
package com.xiaomi.vip.ui.targetlist;

import android.content.Intent;

import com.xiaomi.vip.R;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.SysConfig;
import com.xiaomi.vip.ui.tabs.BaseTabActivity;
import com.xiaomi.vip.ui.tabs.TabFragment;
import com.xiaomi.vip.utils.CaseInsensitiveString;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.StringUtils;

import java.util.Map;

public class TargetListActivity extends BaseTabActivity {

    private static final String STAT_KEY_TASKS = "Task";
    private static final String STAT_KEY_TARGETS = "Target";
    private static final String STAT_KEY_GROUPS = "Category";

    public static final int TAB_TASK = 0;
    public static final int TAB_TARGETS = 1;
    public static final int TAB_CATEGORY = 2;
    public static final int TAB_DEFAULT = TAB_TARGETS;
    /**
     * These names are used to look up tabs. The category tab is looked up by "Group", but its
     * statistics key is "Category".
     */
    public static final CaseInsensitiveString TAB_VALUE_TASKS = CaseInsensitiveString.createCaseInsensitiveString(STAT_KEY_TASKS);
    public static final CaseInsensitiveString TAB_VALUE_TARGETS = CaseInsensitiveString.createCaseInsensitiveString(STAT_KEY_TARGETS);
    public static final CaseInsensitiveString TAB_VALUE_GROUPS = CaseInsensitiveString.createCaseInsensitiveString("Group");
    /**
     * This must match the number of tab ids (0 to 2), because positions are used directly as ids.
     */
    private static final int TABS_COUNT = 3;

    @Override
    protected Map<CaseInsensitiveString, Integer> createTabMapping() {
        Map<CaseInsensitiveString, Integer> mapping = ContainerUtil.createMap(0);
        mapping.put(TAB_VALUE_TASKS, TAB_TASK);
        mapping.put(TAB_VALUE_TARGETS, TAB_TARGETS);
        mapping.put(TAB_VALUE_GROUPS, TAB_CATEGORY);
        return mapping;
    }

    @Override
    protected int getDefaultTab() {
        return TAB_DEFAULT;
    }

    @Override
    protected int getTabIdAt(int position) {
        // Identity mapping. createTabFragment switches on position using the tab id constants,
        // which is valid only because of this.
        return position;
    }

    @Override
    protected String getTabTitle(int tabid) {
        SysConfig sysConfig = VipModel.getSysConfig();
        // Both the config and its title block may be null, and each title below falls back
        // separately.
        final SysConfig.TargetTabTitles tabTitles = sysConfig != null ? sysConfig.targetTabTitles : null;
        String title;
        switch (tabid) {
            case TAB_TASK:
                // A missing or empty server title falls back to the local string; for example, an
                // empty suggests value gives R.string.suggests.
                title = tabTitles != null && !StringUtils.isEmpty(tabTitles.suggests) ? tabTitles.suggests : getString(R.string.suggests);
                break;
            case TAB_CATEGORY:
                title = tabTitles != null && !StringUtils.isEmpty(tabTitles.groups) ? tabTitles.groups : getString(R.string.categories);
                break;
            case TAB_TARGETS:
            // Any unknown id is treated as the targets tab, which is the same fallback used in
            // getKeyForStatistics and createTabFragment.
            default:
                title = tabTitles != null && !StringUtils.isEmpty(tabTitles.targets) ? tabTitles.targets : getString(R.string.goals);
                break;
        }
        return title;
    }

    @Override
    protected int getCountOfTabs() {
        return TABS_COUNT;
    }

    @Override
    protected String getKeyForStatistics(int tabid) {
        String key;
        switch (tabid) {
            case TAB_TASK:
                key = STAT_KEY_TASKS;
                break;
            case TAB_CATEGORY:
                key = STAT_KEY_GROUPS;
                break;
            case TAB_TARGETS:
            default:
                key = STAT_KEY_TARGETS;
                break;
        }
        return key;
    }

    @Override
    protected TabFragment createTabFragment(int position) {
        // A new fragment is created on every call, and the position is read as a tab id.
        TabFragment fragment;
        switch (position) {
            case TAB_TASK:
                fragment = new TaskFragment();
                break;
            case TAB_CATEGORY:
                fragment = new CategoryListFragment();
                break;
            case TAB_TARGETS:
            default:
                fragment = new TargetListFragment();
                break;
        }
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the activity, so they are passed to the visible tab's fragment. Nothing is
        // passed on if no fragment is current.
        TabFragment fragment = getCurrentTabFragment();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
