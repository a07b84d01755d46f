/*
 * Hosts the two rank tabs, weekly score and overall, and supplies the tab base activity with their
 * ids, titles, statistics keys and fragments. Each tab is a GenericRankFragment that receives its
 * lower-cased tab name under the "Tab" argument.
 */
package com.xiaomi.vip.ui.rank;

import android.os.Bundle;

import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.RankInfoElement;
import com.xiaomi.vip.protocol.WeeklyScoreRank;
import com.xiaomi.vip.ui.tabs.BaseTabActivity;
import com.xiaomi.vip.ui.tabs.TabFragment;
import com.xiaomi.vip.utils.CaseInsensitiveString;
import com.xiaomi.vip.utils.ContainerUtil;

import java.util.Map;

public class RankActivity extends BaseTabActivity {

    public static final String STATIS_KEY_WEEKLY_RANK = "WeeklyRankList";
      // weekly score rank list
    public static final String STATIS_KEY_OVERALL_RANK = "RankFragment";
      // total score rank list

    public static final int TAB_DEFAULT = RankActivity.TAB_WEEKLY;
    public static final int TAB_WEEKLY = 0;
    public static final int TAB_GLOBAL = 1;
    public static final int TABS_COUNT = 2;

    /**
     * Tab names are matched without regard to case, so "weekly" and "WEEKLY" both select the
     * weekly tab.
     */
    public static final CaseInsensitiveString TAB_VALUE_WEEKLY =
            CaseInsensitiveString.createCaseInsensitiveString("Weekly");
    public static final CaseInsensitiveString TAB_VALUE_GLOBAL =
            CaseInsensitiveString.createCaseInsensitiveString("Overall");

    @Override
    protected Map<CaseInsensitiveString, Integer> createTabMapping() {
        Map<CaseInsensitiveString, Integer> tabs = ContainerUtil.createMap(TAB_DEFAULT);
        tabs.put(TAB_VALUE_WEEKLY, TAB_WEEKLY);
        tabs.put(TAB_VALUE_GLOBAL, TAB_GLOBAL);
        return tabs;
    }

    @Override
    protected int getDefaultTab() {
        return TAB_DEFAULT;
    }

    @Override
    protected int getTabIdAt(int index) {
        // Index 0 is weekly; every other index maps to the global tab.
        return index == 0 ? TAB_WEEKLY : TAB_GLOBAL;
    }

    @Override
    protected String getTabTitle(int tabId) {
        int resId;
        // Any id other than weekly gets the global title.
        switch (tabId) {
            case TAB_WEEKLY:
                resId = R.string.weekly_rank;
                break;
            default:
                resId = R.string.global_rank;
                break;
        }
        return getString(resId);
    }

    @Override
    protected int getCountOfTabs() {
        return TABS_COUNT;
    }

    @Override
    protected String getKeyForStatistics(int tabId) {
        String key;
        // Any id other than weekly gets the overall statistics key.
        switch (tabId) {
            case TAB_WEEKLY:
                key = STATIS_KEY_WEEKLY_RANK;
                break;
            default:
                key = STATIS_KEY_OVERALL_RANK;
                break;
        }
        return key;
    }

    @Override
    protected TabFragment createTabFragment(int tabId) {
        TabFragment fragment;
        // Unlike titles and keys, unknown ids fall back to the weekly fragment.
        switch (tabId) {
            case TAB_GLOBAL:
                fragment = getOverallRankFragment();
                break;
            default:
                fragment = getWeeklyRankFragment();
                break;
        }

        return fragment;
    }

    private TabFragment getOverallRankFragment() {
        // The overall tab lists plain RankInfoElement entries, while the weekly tab uses
        // WeeklyScoreRank.
        GenericRankFragment<RankInfoElement> result = new GenericRankFragment<>();
        Bundle bundle = new Bundle();
        bundle.putString("Tab", TAB_VALUE_GLOBAL.getLowerCased());
        result.setArguments(bundle);
        return result;
    }

    private TabFragment getWeeklyRankFragment() {
        GenericRankFragment<WeeklyScoreRank> result = new GenericRankFragment<>();
        Bundle bundle = new Bundle();
        bundle.putString("Tab", TAB_VALUE_WEEKLY.getLowerCased());
        result.setArguments(bundle);
        return result;
    }
}
