/*
 * Pager adapter and page listener that map the tab ids supplied by a TabCreationCallback to pager
 * positions. It creates each tab's TabFragment lazily, on first use or after the previous one is
 * destroyed. The constructor builds one TabItem slot and one id-to-position entry for each
 * position the callback reports. Selecting a page activates its fragment and records it as current
 * through setCurrentTab, which reports a page statistic on change and notifies the callback; the
 * fragment is then asked to load its data. Scroll callbacks maintain the flag and pixel offset
 * behind isPaging, and a scroll-state change that leaves the pager not paging calls onIdle on the
 * current fragment.
 */
package com.xiaomi.vip.ui.tabs;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Parcelable;
import android.util.SparseIntArray;

import com.xiaomi.vip.ui.widget.FragmentPagerAdapter;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.StatisticsReporter;

import miui.view.ViewPager;

public class TabsManager extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
    /**
     * Initial value of the current tab, so the first setCurrentTab with a real id counts as a
     * change and reports a statistic.
     */
    public static final int TAB_INVALID_ID = Integer.MIN_VALUE;

    /**
     * One slot per position: the tab id and its fragment, which stays null until created and is
     * replaced once destroyed.
     */
    public static class TabItem {
        public int tab;
        public TabFragment fragment;

        public TabItem(int tab) {
            this.tab = tab;
        }

        public boolean shouldCreate() {
            return (null == this.fragment || this.fragment.isDestroyed());
        }
    }

    public interface TabCreationCallback {
        /**
         * 获取tab总个数
         */
        int getTabsCount();

        /**
         * 根据下标获取Tab id
         */
        int getTabAt(int pos);

        String getStatKey(int tab);

        /**
         * 创建tab对应的fragment
         */
        TabFragment createTabFragment(int tab);

        // TabChange
        void onSelected(int tab);

        Intent getIntent();
    }

    public TabsManager(FragmentManager fm, Activity activity, TabCreationCallback callback) {
        super(fm);
        this.mCallback = callback;
        // The item array and map are built once from the callback, while getCount and
        // positionToTab query it live, so its count and order must stay the same afterwards.
        int tabCount = callback.getTabsCount();
        mTabItems = new TabItem[tabCount];
        for (int pos = 0; pos < tabCount; pos++) {
            int tab = callback.getTabAt(pos);
            mTabItems[pos] = new TabItem(tab);
            // Maps the tab id to its position for tabToPosition; a duplicate id keeps the later
            // position.
            mTabToPos.put(tab, pos);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Creates the fragment on demand; if creation failed, the pager receives whatever the slot
        // holds, possibly null.
        return createTabFragmentIfNeed(positionToTab(position)).fragment;
    }

    public boolean hasActionMenu(int position) {
        return false;
    }

    public int getCount() {
        return mCallback.getTabsCount();
    }

    public static final int DIRECTION_NONE = -1;
    public static final int DIRECTION_LEFT_TO_RIGHT = 0x01;
    public static final int DIRECTION_RIGHT_TO_LEFT = 0x02;

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
        // Every scroll callback marks the pager as scrolling and stores the latest pixel offset,
        // which isPaging needs to be above zero.
        mIsScrolling = true;
        mPositionOffsetPixels = positionOffsetPixels;
    }

    private void loadTab(int to) {
        TabItem tabItem = mTabItems[to];
        // True when the fragment was inactive; it is then activated only for the load and set back
        // afterwards, so loading does not leave it active.
        boolean keepActive = !tabItem.fragment.isActive();

        tabItem.fragment.setActive(true);

        MvLog.debug(this, "load tab data of %d", to);
        tabItem.fragment.loadTabDataIfNeed();

        if (keepActive) { // 该Fragment之前处于未激活状态，恢复为未激活
            tabItem.fragment.setActive(false);
        }
    }

    @Override
    public void onPageSelected(int position) {
        MvLog.debug(this, "onpageselected %s", position);
        TabItem tabItem = mTabItems[position];
        // An existing fragment is activated here; a missing one is created and activated inside
        // setCurrentTab.
        if (tabItem.fragment != null) {
            tabItem.fragment.setActive(true);
        }
        setCurrentTab(positionToTab(position));
        // Must run after setCurrentTab, which creates the fragment that loadTab dereferences.
        loadTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        MvLog.debug(this, "set state %s", state);
        boolean wasScrolling = mIsScrolling;
        // Only state 1 counts as scrolling. E.g. a change from 1 to any other state clears the
        // flag, so isPaging turns false and the current fragment's onIdle drains its parked data.
        mIsScrolling = state == 1;
        if (wasScrolling != mIsScrolling && !isPaging()) {
            getFragment(getCurTabId()).onIdle();
        }
    }

    public boolean isPaging() {
        // Needs both a scroll in progress and a positive offset; a drag that has not moved yet,
        // with offset 0, is not paging.
        return mIsScrolling && mPositionOffsetPixels > 0;
    }

    /**
     * 根据tab id找到对应的下标
     */
    int tabToPosition(int tab) {
        return mTabToPos.get(tab);
    }

    /**
     * 根据下标找到对应的tab id
     */
    private int positionToTab(int position) {
        // Asks the callback each time instead of reading the stored TabItem.
        return mCallback.getTabAt(position);
    }

    public void setCurrentTab(int tab) {
        MvLog.debug(this, "setCurrentTab %s", tab);
        // Throws IllegalArgumentException when the mapped position falls outside the current tab
        // count.
        assertTabValid(tab);
        TabItem tabItem = createTabFragmentIfNeed(tab);
        tabItem.fragment.setActive(true);

        // A statistic is sent only on an actual change, but the callback is notified on every
        // call, repeats included.
        if (mCurrentTab != tab) {
            mCurrentTab = tab;
            sendStatistics(mCurrentTab);
        }
        mCallback.onSelected(tab);
    }

    void assertTabValid(int tab) {
        int position = tabToPosition(tab);
        if (position < 0 || position >= mCallback.getTabsCount()) {
            throw new IllegalArgumentException("Tab invalid " + position);
        }
    }

    private TabFragment getFragment(int tab) {
        return mTabItems[tabToPosition(tab)].fragment;
    }

    private void sendStatistics(int tab) {
        final String key = mCallback.getStatKey(tab);
        // When ContainerUtil.hasData rejects the key, only an error is logged and no report is
        // sent.
        if (ContainerUtil.hasData(key)) {
            StatisticsReporter.sendPageReport(getFragment(tab), mCallback.getIntent(), key);
        } else {
            MvLog.error(this, "Missing statistics key for tab %d", tab);
        }
    }

    private int mCurrentTab = TAB_INVALID_ID;
    private boolean mIsScrolling = false;
    /**
     * Last offset from onPageScrolled; nothing here resets it, so it carries over into later
     * scroll-state changes.
     */
    private long mPositionOffsetPixels;

    /**
     * Filled only in the constructor.
     */
    private final SparseIntArray mTabToPos = new SparseIntArray();
    private TabCreationCallback mCallback;
    private TabItem[] mTabItems;

    private TabItem createTabFragmentIfNeed(int tab) {
        TabItem tabItem = mTabItems[tabToPosition(tab)];
        createTabFragmentIfNeed(tabItem);
        return tabItem;
    }

    private void createTabFragmentIfNeed(TabItem tabItem) {
        // Creates the fragment when the slot is empty or its fragment was destroyed, so a
        // destroyed fragment is rebuilt on the next access.
        if (tabItem.shouldCreate()) {
            try {
                tabItem.fragment = mCallback.createTabFragment(tabItem.tab);
                if (tabItem.fragment == null) {
                    MvLog.error(this, "failed to create fragment for tab %d", tabItem.tab);
                } else {
                    tabItem.fragment.setIntent(mCallback.getIntent());
                    // The tab at position 0 starts active; the others stay inactive until they are
                    // selected.
                    if (tabItem.tab == mCallback.getTabAt(0)) {
                        tabItem.fragment.setActive(true);
                    }
                }
            } catch (Exception e) {
                // Failures are logged, not rethrown, and callers then see whatever the slot holds
                // afterwards, which may be null or a destroyed fragment.
                MvLog.warn(this, "failed to instantiate fragment %d for %s", tabItem.tab, e);
            }
        }
    }

    private static int direction(int fromTabIdx, int tabIdx) {
        if (fromTabIdx == tabIdx) {
            return DIRECTION_NONE;
        } else {
            return fromTabIdx < tabIdx ? DIRECTION_LEFT_TO_RIGHT
                    : DIRECTION_RIGHT_TO_LEFT;
        }
    }

    public int getCurTabId() {
        return mCurrentTab;
    }

    public int getCurTabPosition() {
        return tabToPosition(getCurTabId());
    }

    /**
     * Returns -1 both for an out-of-range pos and for the last position. E.g. with 3 tabs, 1 gives
     * 2, 2 gives -1 and 5 gives -1.
     */
    public int getNextPos(int pos) {
        int nextPos = -1;
        if (pos >= 0 && pos < mCallback.getTabsCount()) {
            nextPos = pos + 1;
            if (nextPos >= mCallback.getTabsCount()) {
                nextPos = -1;
            }
        }
        return nextPos;
    }

    /**
     * E.g. with 3 tabs, 2 gives 1, 0 gives -1, and -1 or 3 also give -1.
     */
    public int getPreviousPos(int pos) {
        int prevPos = -1;
        if (pos >= 0 && pos < mCallback.getTabsCount()) {
            prevPos = pos - 1;
            if (prevPos < 0) {
                prevPos = -1;
            }
        }
        return prevPos;
    }

    @Override
    public Parcelable saveState() {
        MvLog.warn(this, "Save viewpager state ignored");
        return super.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        MvLog.warn(this, "Restore viewpager state ignored");
        super.restoreState(state, loader);
    }
}
