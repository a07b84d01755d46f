/*
 * Shows awards in two tabs, one for awards already received and one for those not yet received, by
 * answering the tab base class's questions about name mapping, default tab, titles, count,
 * statistics keys and fragment creation. Only the received tab's fragment gets a listener, through
 * which it borrows this activity's action bar, turns paging off while items are being selected and
 * later restores the default bar. Back presses go first to the current fragment so that a
 * selection mode is left before the activity closes. Activity results are passed on to every tab
 * fragment that exists.
 */
package com.xiaomi.vip.ui.award;

import android.content.Intent;

import com.xiaomi.vip.R;
import com.xiaomi.vip.ui.tabs.BaseTabActivity;
import com.xiaomi.vip.ui.tabs.TabFragment;
import com.xiaomi.vip.utils.CaseInsensitiveString;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;

import java.util.Map;

import miui.app.ActionBar;

public class AwardActivity extends BaseTabActivity {
    private static final int TAB_GOT = 0;
    private static final int TAB_UN_GOT = 1;
    private static final int TAB_DEFAULT = TAB_GOT;

    /**
     * Tab names are compared without regard to case, so "got", "Got" and "GOT" all resolve to
     * TAB_GOT through createTabMapping.
     */
    private static final CaseInsensitiveString TAB_VALUE_GOT = CaseInsensitiveString.createCaseInsensitiveString("Got");
    private static final CaseInsensitiveString TAB_VALUE_UN_GOT = CaseInsensitiveString.createCaseInsensitiveString("UnGot");
    private static final int TAB_COUNT = 2;

    /**
     * The statistics key for the received tab is the activity's own class name, not a fragment
     * name.
     */
    private static final String KEY_GOT = "AwardActivity";
    private static final String KEY_UN_GOT = "UnGotAwardFragment";

    @Override
    protected Map<CaseInsensitiveString, Integer> createTabMapping() {
        Map<CaseInsensitiveString, Integer> map = ContainerUtil.createMap(0);
        map.put(TAB_VALUE_GOT, TAB_GOT);
        map.put(TAB_VALUE_UN_GOT, TAB_UN_GOT);
        return map;
    }

    @Override
    protected int getDefaultTab() {
        return TAB_DEFAULT;
    }

    @Override
    protected int getTabIdAt(int index) {
        // Only index 0 gives the received tab; every other index, including any out of range,
        // gives TAB_UN_GOT.
        return index == 0 ? TAB_GOT : TAB_UN_GOT;
    }

    @Override
    protected String getTabTitle(int tabId) {
        // Any tab id other than TAB_GOT gets the not-received title, which mirrors getTabIdAt.
        return getString(tabId == TAB_GOT ? R.string.achieved : R.string.unachieved);
    }

    @Override
    protected int getCountOfTabs() {
        return TAB_COUNT;
    }

    @Override
    protected String getKeyForStatistics(int tabId) {
        return tabId == TAB_GOT ? KEY_GOT : KEY_UN_GOT;
    }

    @Override
    protected TabFragment createTabFragment(int tabId) {
        AwardFragmentBase fragment;
        // Only the received tab gets an OnSelectModeListener; the default branch covers TAB_UN_GOT
        // and any unknown id, and that fragment gets no listener.
        switch (tabId) {
            case TAB_GOT:
                AwardFragment f = new AwardFragment();
                f.setOnSelectModeListener(new AwardFragment.OnSelectModeListener() {
                    @Override
                    public ActionBar getActionBar() {
                        return AwardActivity.this.getActionBar();
                    }

                    @Override
                    public void enablePaging(boolean enable) {
                        // The qualified super call reaches BaseTabActivity's enablePaging from
                        // inside the anonymous listener.
                        AwardActivity.super.enablePaging(enable);
                    }

                    @Override
                    public void restoreCustomDefaultActionBar() {
                        // Undoes the custom choice-mode title bar: the default bar is rebuilt, its
                        // title is set again, and the first tab is reselected without animation.
                        customDefaultActionBar(getActionBar());
                        initActionBarTitle();
                        showTab(0, false);
                    }
                });
                fragment = f;
                break;
            default:
                fragment = new UnGotAwardFragment();
                break;
        }
        return fragment;
    }

    @Override
    public void onBackPressed() {
        // The cast holds because createTabFragment only creates AwardFragmentBase subclasses.
        AwardFragmentBase f = (AwardFragmentBase) getCurrentTabFragment();
        // A back press during selection only leaves selection mode, so closing the screen takes a
        // second back press.
        if (f != null && f.isInChoiceMode()) {
            f.restoreNormalModeUI();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MvLog.debug(this, "onActivityResult %s %s", requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        int tabs = getCountOfTabs();
        // Each tab index is checked because a tab whose fragment has not been created yet returns
        // null.
        for (int tabIndex = 0; tabIndex < tabs; tabIndex++) {
            AwardFragmentBase f = (AwardFragmentBase) getTabFragment(tabIndex);
            if (f != null) {
                f.onActivityResult(requestCode, resultCode, data);
            } else {
                MvLog.debug(this, "null fragment");
            }
        }
    }
}
