/*
 * Drives the home page through its real launcher entry against the backend replacement that
 * TestHost.prepare returns. It covers the header, message list, bottom tools, menu grid, message
 * buttons, pull-to-refresh, swipe menus, pending notices, recorder consent and the path without an
 * account. Each test gets a prepared host with the account's user name set in setUp, opens the
 * page with open or openAndLoad, and is ended by tearDown. layout gives the window a fixed 1080 by
 * 1920 size so list rows exist as children and touch coordinates land on them.
 */
package com.xiaomi.vip.ui.indexpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.backend.BackendServer;
import com.xiaomi.vip.data.CacheManager;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.MenuItemInfo;
import com.xiaomi.vip.protocol.NoticeInfo;
import com.xiaomi.vip.protocol.NoticeResult;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.ui.widget.SwipeMenuLayout;
import com.xiaomi.vip.utils.AccountHelper;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home page through the real activity, started from the launcher intent against the backend
 * replacement.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IndexPageActivityTest {

    private BackendServer mBackend;
    private IndexPageActivity mActivity;
    /**
     * Set by open; tearDown uses it, so every test must call open or openAndLoad or teardown fails
     * on null.
     */
    private ActivityController<IndexPageActivity> mController;

    @Before
    public void setUp() throws Exception {
        mBackend = TestHost.prepare();
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        // Takes the first account of the type prepare is expected to have added; the name stored
        // here is the "Tester" that the header test expects.
        am.setUserData(am.getAccountsByType("com.xiaomi")[0], "acc_user_name", "Tester");
    }

    @After
    public void tearDown() {
        // Running the full lifecycle down to destroy stops the page before the next test builds a
        // new one.
        mController.pause().stop().destroy();
        // A condition that never holds makes waitFor spend its whole 300 ms, leaving time for work
        // the page had in flight.
        TestHost.waitFor(() -> false, 300);
        // statics outlive the test; the next one starts like a new process, with no user yet
        AccountHelper.setCurUserId((String) null);
    }

    private void open() {
        // The launcher intent resolves to the manifest's main entry, so the page is started the
        // way a user would start it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        mController = Robolectric.buildActivity(IndexPageActivity.class, launch).setup();
        mActivity = mController.get();
    }

    private void openAndLoad() {
        open();
        final ListView list = (ListView) mActivity.findViewById(R.id.message_list);
        final GridView grid = (GridView) mActivity.findViewById(R.id.menu_grid);
        // Loaded means exactly three message rows, a menu adapter and a non-empty level. The
        // failure message lists the backend requests received so far.
        assertTrue("requests " + mBackend.requests(), TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3
                && grid.getAdapter() != null && text(mActivity, R.id.level_value).length() > 0, 10000));
        // ListView only creates child rows during layout, so rowOfTask and titles, which walk
        // children, need this first.
        layout();
    }

    private void layout() {
        View decor = mActivity.getWindow().getDecorView();
        // Exact specs force the whole window to 1080 by 1920 pixels, whatever size the test window
        // would otherwise have.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    private static String text(Object root, int id) {
        // root may be a View, a Dialog or the activity; any other object fails the final cast, and
        // the found view must be a TextView.
        View v = root instanceof View ? ((View) root).findViewById(id) : root instanceof Dialog
                ? ((Dialog) root).findViewById(id) : ((IndexPageActivity) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private List<String> titles(ViewGroup group, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Children without a view of this id are skipped, so the result lists only rows that
            // have a title.
            View title = group.getChildAt(i).findViewById(id);
            if (title != null) {
                out.add(((TextView) title).getText().toString());
            }
        }
        return out;
    }

    private View rowOfTask(String name) {
        ListView list = (ListView) mActivity.findViewById(R.id.message_list);
        // Only laid-out children are searched, so a row scrolled off screen is not found. A
        // missing name fails the test instead of returning null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.task_name))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void showsHeaderMessagesAndMenus() {
        openAndLoad();
        ListView list = (ListView) mActivity.findViewById(R.id.message_list);
        GridView grid = (GridView) mActivity.findViewById(R.id.menu_grid);
        // The experience text may arrive after the level that openAndLoad waited for, so it gets
        // its own wait.
        assertTrue(TestHost.waitFor(() -> text(mActivity, R.id.exp_info).length() > 0, 5000));
        // Prints what the page shows, so a failed assertion below can be compared with the actual
        // page.
        System.out.println("[index] " + text(mActivity, R.id.user_name) + " Lv" + text(mActivity, R.id.level_value)
                + " " + text(mActivity, R.id.exp_info) + " messages " + titles(list, R.id.task_name)
                + " tools " + titles((LinearLayout) mActivity.findViewById(R.id.bottom_area), R.id.title)
                + " popups " + grid.getAdapter().getCount());
        assertEquals("Tester", text(mActivity, R.id.user_name));
        // Message titles are compared in on-screen order, as the list's string form.
        assertEquals("[Sign in today, Read the news, Summer event]", titles(list, R.id.task_name).toString());
        assertEquals("[Tasks, Traffic store, Game]", titles((LinearLayout) mActivity.findViewById(R.id.bottom_area), R.id.title).toString());
        List<String> popups = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            popups.add(((MenuItemInfo) grid.getAdapter().getItem(i)).title);
        }
        // containsAll lets the grid hold more items in any order, as long as these four are there.
        assertTrue(popups.containsAll(Arrays.asList("Scan", "Help", "Notices", "Records")));
    }

    @Test
    public void messageButtonsSendTheirRequestsAndPageRefreshes() {
        openAndLoad();
        // Both buttons are tapped before the pause, so both requests are in flight while the page
        // is paused.
        rowOfTask("Summer event").findViewById(R.id.btn_caption).performClick();
        rowOfTask("Sign in today").findViewById(R.id.btn_caption).performClick();
        // the user is away while the answers come back
        mController.pause();
        // Both button requests must reach the backend while the page is paused.
        assertTrue(TestHost.waitFor(() -> mBackend.requests().contains("/home/click")
                && mBackend.requests().contains("/user/starttask"), 10000));
        // The extra 500 ms lets late requests land before n is read, so the sublist below holds
        // only what resume caused.
        TestHost.waitFor(() -> false, 500);
        int n = mBackend.requests().size();
        mController.resume();
        // Resuming must fetch both the items and the user info again.
        assertTrue(TestHost.waitFor(() -> mBackend.requests().subList(n, mBackend.requests().size())
                .containsAll(Arrays.asList("/home/items", "/home/userinfo")), 10000));
    }

    /** Runs after the other list tests (name order): its award takes "Sign in today" off the home page. */
    @Test
    public void taskButtonsUpdateTheShownPage() throws Exception {
        // another device of the user finishes task 101 and gives up task 102
        for (String move : new String[] {"giveuptask?taskid=101", "starttask?taskid=101", "endtask?taskid=101",
                "giveuptask?taskid=102"}) {
            // Each move is an HTTP request sent straight to the backend, outside the app, before
            // the page opens. The page then loads the task states these moves leave behind.
            new URL(mBackend.baseUrl() + "/user/" + move).openStream().close();
        }
        openAndLoad();
        rowOfTask("Read the news").findViewById(R.id.btn_caption).performClick();
        // The caption changes to Reading once the start request is answered and the row is
        // rebound.
        assertTrue(TestHost.waitFor(() -> "Reading".equals(text(rowOfTask("Read the news"), R.id.btn_caption)), 10000));

        // The experience text is captured before the sign-in tap, so any change afterwards shows
        // the page was updated.
        String exp = text(mActivity, R.id.exp_info);
        rowOfTask("Sign in today").findViewById(R.id.btn_caption).performClick();
        assertTrue(TestHost.waitFor(() -> !exp.equals(text(mActivity, R.id.exp_info)), 10000));
        // the page first offers its shortcut, then the award's prompt shows what was won
        assertTrue(TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // All shown dialogs are searched, not only the latest, for a visible one whose title view
        // reads "10 points".
        assertTrue(TestHost.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(R.id.title) instanceof TextView && "10 points".equals(text(d, R.id.title))), 10000));
    }

    @Test
    public void pendingSystemNoticeOpensNoticeDialog() {
        // the notice seen last time is an older one
        NoticeResult seen = new NoticeResult();
        seen.notices = new NoticeInfo[] {new NoticeInfo()};
        seen.notices[0].id = 700;
        // The cache holds one notice with id 700 and an update time of 0. The test then expects a
        // notices dialog with two entries.
        CacheManager.cacheData(RequestType.SYS_NOTICE, seen, JsonParser.toJson(seen));
        CacheManager.setUpdateTime(RequestType.SYS_NOTICE, 0);
        openAndLoad();
        assertTrue(TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is read through text, so title_layout must be a TextView.
        assertEquals("Notices", text(dialog, R.id.title_layout));
        assertEquals(2, ((ViewGroup) dialog.findViewById(R.id.content_layout)).getChildCount());
    }

    @Test
    public void recorderMenuAsksConsentThenOpensRecorder() {
        openAndLoad();
        // Expanding changes the grid's size, so layout runs again before a grid item is clicked.
        mActivity.findViewById(R.id.expand_collapse).performClick();
        layout();
        GridView grid = (GridView) mActivity.findViewById(R.id.menu_grid);
        // Position 3 is taken as the recorder entry; the click must show a consent dialog before
        // anything is started.
        grid.performItemClick(null, 3, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        // Nothing may be started until consent is given.
        assertEquals(null, shadowOf(mActivity).getNextStartedActivity());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The pause gives the start that follows the positive button time to happen before the
        // intent is read.
        TestHost.waitFor(() -> false, 200);
        assertEquals("com.xiaomi.vip.action.VIP_EVENT_RECORDER", shadowOf(mActivity).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutAccountStaysAndStartsLogin() {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        // Removing every account of the type makes the page start without a user.
        for (Account a : am.getAccountsByType("com.xiaomi")) {
            am.removeAccountExplicitly(a);
        }
        open();
        TestHost.waitFor(() -> false, 300);
        assertFalse(mActivity.isFinishing());
        // The login screen is started for a result with request code 6, aimed at the account
        // package.
        ShadowActivity.IntentForResult login = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(6, login.requestCode);
        assertEquals("com.xiaomi.account", login.intent.getPackage());
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        // The page stays open, and what it starts after the login request must not be the home
        // page itself.
        assertFalse(IndexPageActivity.ACTION_INDEX_PAGE.equals(next.getAction()));
    }

    /**
     * Sends a down, ten evenly spaced moves and an up 120 ms after the down. For example, from y
     * 600 to 1400, move i is at 600 + 80 * i.
     */
    private static void drag(View target, float x0, float y0, float x1, float y1) {
        long t = android.os.SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void pullDownRefreshesThePage() {
        openAndLoad();
        PtrClassicFrameLayout ptr = (PtrClassicFrameLayout) mActivity.findViewById(R.id.index_page_root);
        int n = mBackend.requests().size();
        // An 800-pixel pull downward, starting inside the 1920-pixel window.
        drag(ptr, 500, 600, 500, 1400);
        // The refresh must already be running when the finger lifts, before any answer arrives.
        assertTrue(ptr.isRefreshing());
        // Only requests after n count, so the reload must fetch both paths again and then leave
        // the refreshing state.
        assertTrue(TestHost.waitFor(() -> !ptr.isRefreshing() && mBackend.requests().subList(n,
                mBackend.requests().size()).containsAll(Arrays.asList("/home/items", "/home/userinfo")), 10000));
    }

    @Test
    public void swipeOnMessageShowsItsMenu() {
        openAndLoad();
        ListView list = (ListView) mActivity.findViewById(R.id.message_list);
        SwipeMenuLayout row = (SwipeMenuLayout) rowOfTask("Read the news");
        // The swipe runs along the row's vertical middle, in window coordinates, which layout made
        // valid.
        float y = row.getTop() + row.getHeight() / 2f;
        // the home page keeps the list's default direction: a right swipe shows the menu on the left
        drag(list, 100, y, 800, y);
        // A positive translation means the content moved right to uncover the menu.
        assertTrue(row.getContentView().getTranslationX() > 0);
        assertEquals(mActivity.getString(R.string.hello), ((TextView) row.getMenuView().getChildAt(0)).getText().toString());
    }
}
