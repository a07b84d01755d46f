/*
 * Hosts tab fragments in a VipViewPager whose adapter and page-change listener are one
 * TabsManager. That manager is built with a callback through which the subclass supplies tab
 * count, ids, fragments and statistics keys via the abstract methods. The tab to open comes from
 * the intent's "Tab" extra, looked up in the subclass's name-to-tab mapping, on creation and on
 * each new intent. The action bar shows one clickable title per tab, keyed by tab id, and the
 * callback's onSelected recolours them and calls onSelected or onUnSelected on fragments only when
 * their selection changes. After an activity result every tab is marked pending, and each then
 * gets onActivityResultResumed once: the current tab at once, the others when next selected.
 */
package com.xiaomi.vip.ui.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.widget.VipViewPager;
import com.xiaomi.vip.utils.CaseInsensitiveString;
import com.xiaomi.vip.utils.IntentParser;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;

import java.util.Map;

import miui.app.ActionBar;

public abstract class BaseTabActivity extends BaseActivity {

    /**
     * Values stored per tab id in the callback's selection map; a missing id reads as UN_SELECTED.
     */
    private static final int UN_SELECTED = 0;
    private static final int SELECTED = 1;
    private TabsManager mTabsManager;

    /**
     * Built lazily by getTabInfoIfNeed on the first intent parse and reused for later intents.
     */
    private Map<CaseInsensitiveString, Integer> mTabInfo;
    /**
     * Title views keyed by tab id rather than index; onSelected walks this map, so only tabs with
     * a title here are recoloured and tracked.
     */
    private SparseArray<TextView> mTitles = new SparseArray<>();

    private VipViewPager mViewPager;

    // Tabs waiting for onActivityResultResumed(), keyed by tab id.
    private SparseArray<Boolean> mResumePending = new SparseArray<Boolean>();
    /**
     * Latest intent from onNewIntent; the manager callback's getIntent prefers it over the
     * activity's original intent.
     */
    private Intent mNewIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is created before the layout so it can be installed as both listener and
        // adapter, and parsing comes last because showTab returns early while the pager or manager
        // is null.
        mTabsManager = createTabManager();
        setContentView(R.layout.tabs_activity);

        mViewPager = (VipViewPager) findViewById(R.id.pager);
        mViewPager.setOnPageChangeListener(mTabsManager);
        mViewPager.setAdapter(mTabsManager);
        parseOnCreate(getIntent(), getTabInfoIfNeed(), getDefaultTab());
    }

    private void parseOnCreate(Intent intent, Map<CaseInsensitiveString, Integer> tabInfos, int defTabIdx) {
        // Open the default tab if there's none expected.
        if (!parseIntent(false, intent, tabInfos, defTabIdx)) {
            showTab(defTabIdx, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mNewIntent = intent;
        MvLog.info(this, "onNewIntent %s %s %s", intent, intent.getExtras(), intent.getDataString());

        parseOnCreate(intent, getTabInfoIfNeed(), getDefaultTab());
    }

    private Map<CaseInsensitiveString, Integer> getTabInfoIfNeed() {
        if (mTabInfo == null) {
            mTabInfo = createTabMapping();
        }
        return mTabInfo;
    }

    /**
     * Returns whether a tab was shown, with Integer.MIN_VALUE from getTabFromIntent meaning no
     * tab; with ignoreEmptyAction false, an absent or unknown "Tab" extra yields defTabIdx
     * instead.
     */
    protected boolean parseIntent(boolean ignoreEmptyAction, Intent intent, Map<CaseInsensitiveString, Integer> tabInfos, int defTabIdx) {
        int tabIdx = getTabFromIntent(ignoreEmptyAction, intent, tabInfos, defTabIdx);
        if (tabIdx != Integer.MIN_VALUE) {
            showTab(tabIdx, false);
        }
        return (tabIdx != Integer.MIN_VALUE);
    }

    private int getTabFromIntent(boolean ignoreEmptyAction, Intent intent, Map<CaseInsensitiveString, Integer> tabInfos, int defTabIdx) {
        int tabIdx = Integer.MIN_VALUE;
        if (intent == null) {
            MvLog.error(this, "illegal argument : null Intent");
        }
        String tabTitle = IntentParser.getStringParam(intent, "Tab");
        CaseInsensitiveString caseTabTitle = CaseInsensitiveString.createCaseInsensitiveString(tabTitle);

        // The mapped value is used as is: if the extra matches a key mapped to 2, showTab(2,
        // false) follows and moves the pager to item 2.
        if (tabInfos.containsKey(caseTabTitle)) {
            tabIdx = tabInfos.get(caseTabTitle);
        }

        // With ignoreEmptyAction true, a miss keeps the Integer.MIN_VALUE sentinel, so parseIntent
        // leaves the current tab alone.
        if (tabIdx == Integer.MIN_VALUE && !ignoreEmptyAction) {
            tabIdx = defTabIdx;
        }
        return tabIdx;
    }

    @Override
    public void customDefaultActionBar(final ActionBar actionBar) {
        actionBar.setDisplayShowCustomEnabled(true);
        View tabs = View.inflate(this, R.layout.common_tab_container, null);
        View backButton = tabs.findViewById(R.id.action_bar_back);
        // The inflated bar has its own back button, which forwards to onBackPressed.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        android.app.ActionBar.LayoutParams layoutParam = new android.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        actionBar.setCustomView(tabs, layoutParam);
    }

    @Override
    public void initActionBarTitle() {
        // Looks up R.id.tabs inside the action bar's custom view, so it relies on
        // customDefaultActionBar having installed that view.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            LinearLayout tabs = (LinearLayout) actionBar.getCustomView().findViewById(R.id.tabs);
            tabs.setOrientation(LinearLayout.HORIZONTAL);
            int sideMargin = getResources().getDimensionPixelSize(R.dimen.large_margin_1);
            int margin = getResources().getDimensionPixelSize(R.dimen.large_margin);
            int height = getResources().getDimensionPixelSize(R.dimen.title_bar_height_3);
            int countOfTabs = getCountOfTabs();
            for (int index = 0; index < countOfTabs; ++index) {
                TextView tab = (TextView) getLayoutInflater().inflate(R.layout.common_tab_textview, null);
                // Outer tabs get the side margin, inner edges the interval margin.
                int paddingLeft = (index == 0) ? sideMargin : margin;
                // For three tabs, index 0 gets sideMargin left and margin right, index 1 gets
                // margin on both sides, and index 2 gets margin left and sideMargin right; a
                // single tab gets sideMargin on both sides.
                int paddingRight = (index == countOfTabs - 1) ? sideMargin : margin;
                tabs.addView(tab);
                tab.setOnClickListener(new OnTabClickListener(index));
                tab.setText(getTabTitle(index));
                tab.setPadding(paddingLeft, 0, paddingRight, 0);
                tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height));
                // Keyed by getTabIdAt(index), so onSelected can match titles against the tab id it
                // receives.
                mTitles.put(getTabIdAt(index), tab);
            }

        }
    }

    protected TabsManager createTabManager() {
        return new TabsManager(getFragmentManager(), this, new TabsManager.TabCreationCallback() {
            // Holds the last known selection per tab id so onSelected fires fragment callbacks
            // only on a change; its initial capacity comes from getTabsCount, which calls into the
            // subclass during onCreate.
            private SparseIntArray mSelectedStates = new SparseIntArray(getTabsCount());

            @Override
            public TabFragment createTabFragment(int tabIndex) {
                return BaseTabActivity.this.createTabFragment(tabIndex);
            }

            @Override
            public String getStatKey(int index) {
                return BaseTabActivity.this.getKeyForStatistics(index);
            }

            @Override
            public void onSelected(int tabId) {
                int count = mTitles.size();
                for (int index = 0; index < count; ++index) {
                    int iTabId = mTitles.keyAt(index);
                    TextView title = mTitles.valueAt(index);
                    boolean isSelected = (tabId == iTabId);
                    title.setTextColor(getResources().getColor(isSelected ? R.color.white : R.color.white_alpha_70));
                    // Worked case: with ids 10 and 20 and 10 stored as SELECTED, onSelected(20)
                    // calls onUnSelected on tab 10, then onSelected plus a pending resume on tab
                    // 20; a repeated onSelected(20) changes nothing.
                    boolean iAlreadySelected = (mSelectedStates.get(iTabId, UN_SELECTED) == SELECTED);
                    boolean currentTabSelected = (tabId == iTabId);
                    // Fetched by the pager position that holds this tab id.
                    final TabFragment curTabFragment = getTabFragment(mTabsManager.tabToPosition(iTabId));
                    if ((iAlreadySelected != currentTabSelected) && curTabFragment != null) {
                        if (currentTabSelected) {
                            MvLog.info(this, "Tab %s selected", curTabFragment);
                            curTabFragment.onSelected();
                            resumeTabIfNeed(curTabFragment, tabId);
                        } else {
                            MvLog.info(this, "Tab %s un-selected", curTabFragment);
                            curTabFragment.onUnSelected();
                        }
                    }
                    // The stored state follows the selection whether or not a fragment was found
                    // at that position.
                    if (iAlreadySelected != currentTabSelected) {
                        // UPDATE the selected state to new state.
                        mSelectedStates.put(iTabId, currentTabSelected ? SELECTED : UN_SELECTED);
                    }
                }
            }

            @Override
            public int getTabAt(int index) {
                return BaseTabActivity.this.getTabIdAt(index);
            }

            @Override
            public int getTabsCount() {
                return getCountOfTabs();
            }

            @Override
            public Intent getIntent() {
                return mNewIntent == null ? BaseTabActivity.this.getIntent() : mNewIntent;
            }
        });
    }

    protected void showTab(int tab, boolean smoothScroll) {
        showTab(tab, 0, smoothScroll);
    }

    protected void showTab(final int tab, int delaySelectTabMillis, boolean smoothScroll) {
        if (mViewPager == null || mTabsManager == null) {
            return;
        }
        cancelNotificationIfNeed();
        mViewPager.setCurrentItem(tab, smoothScroll);
        // mTabsManager.setCurrentTab() before resumeTabIfNeed(), so that resume-> onSelected() works well
        if (delaySelectTabMillis <= 0) {
            setCurrentTabAndResumePending(tab);
        } else {
            // With a delay, the pager moves now, but the manager's current tab and any pending
            // resume are applied later on the UI thread, so getCurrentTabId reports the old tab
            // until then.
            RunnableHelper.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    setCurrentTabAndResumePending(tab);
                }
            }, delaySelectTabMillis);
        }
    }

    private void setCurrentTabAndResumePending(int tab) {
        // The manager's current tab must be set first, since resumeCurrentTabIfNeed reads the
        // current tab id and fragment from it.
        mTabsManager.setCurrentTab(tab);
        resumeCurrentTabIfNeed();
    }

    protected TabFragment getCurrentTabFragment() {
        // Null until onCreate has created the manager.
        return (mTabsManager == null) ? null : (TabFragment)mTabsManager.getItem(mTabsManager.getCurTabPosition());
    }

    public int getCurrentTabId() {
        // Integer.MIN_VALUE stands for no manager yet, the same sentinel the intent parsing uses
        // for no tab.
        return (mTabsManager == null) ? Integer.MIN_VALUE : mTabsManager.getCurTabId();
    }

    protected TabFragment getTabFragment(int position) {
        // Returns null before the manager exists or for a position outside 0..getCountOfTabs()-1.
        return mTabsManager != null && position >= 0 && position < getCountOfTabs() ? (TabFragment)mTabsManager.getItem(position) : null;
    }

    public void enablePaging(boolean active) {
        if (mViewPager != null) {
            // Inverts the flag: active false turns no-scroll on, which blocks swiping between
            // tabs.
            mViewPager.setNoScroll(!active);
        }
    }

    /**
     * Check if tabs scrolling.
     *
     * @return {@code true} if tabs are scrolling.
     */
    public boolean isPaging() {
        return mTabsManager != null && mTabsManager.isPaging();
    }

    @Override
    public void onActivityResultResumed() {
        int tabCount = getCountOfTabs();
        for (int index = 0; index < tabCount; ++index) {
            // Every tab is marked, not only the visible one; the others are resumed from
            // onSelected when they are next selected.
            mResumePending.put(getTabIdAt(index), true);
        }
        resumeCurrentTabIfNeed();
    }

    private void resumeCurrentTabIfNeed() {
        TabFragment tab = getCurrentTabFragment();
        int tabId = getCurrentTabId();
        resumeTabIfNeed(tab, tabId);
    }

    private void resumeTabIfNeed(TabFragment tab, int tabId) {
        // A missing id reads as false, and the flag is cleared before the fragment call, so each
        // activity result resumes a tab at most once.
        if (tab != null && mResumePending.get(tabId, false)) {
            MvLog.debug(this, "resume tab %s %s %s", tabId, getTabTitle(tabId), tab);
            mResumePending.put(tabId, false);
            tab.onActivityResultResumed();
        }
    }

    ////////////////////////////////////////////
    //            ABSTRACT METHODS            //
    ////////////////////////////////////////////
    protected abstract int getDefaultTab();

    protected abstract Map<CaseInsensitiveString, Integer> createTabMapping();

    protected abstract int getCountOfTabs();

    protected abstract TabFragment createTabFragment(int tabIndex);

    protected abstract String getKeyForStatistics(int tabId);

    protected abstract int getTabIdAt(int index);

    protected abstract String getTabTitle(int tabId);
    ////////////////////////////////////////////
    //            ABSTRACT METHODS            //
    ////////////////////////////////////////////


    ////////////////////////////////////////////
    //            INNER CLASSES               //
    ////////////////////////////////////////////
    private class OnTabClickListener implements View.OnClickListener {

        /**
         * Position in the title row, passed to showTab as the tab index with smooth scrolling.
         */
        private final int mTabIndex;

        public OnTabClickListener(int index) {
            mTabIndex = index;
        }

        @Override
        public void onClick(View v) {
            showTab(mTabIndex, true);
        }
    }
}
