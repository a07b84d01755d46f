/*
 * Walks the task screens against a local backend, beginning at the home page. The tests open the
 * tabs, begin, give up and award tasks, and open a group's task list and a target's detail. Views
 * are found by the text they show and then climbed to their row or button, and clicks and swipes
 * act on real views. Before a screen loads, onServer moves tasks on the server into the state a
 * test needs, through the same endpoints the app uses. The tall screen qualifier lets every list
 * row lay out, which allRowsShown relies on. The static user id is cleared before and after each
 * test, and setUp signs the account in.
 */
package com.xiaomi.vip.ui.targetlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.ui.indexpage.IndexPageActivity;
import com.xiaomi.vip.ui.tasklist.TaskListActivity;
import com.xiaomi.vip.ui.widget.SwipeListView;
import com.xiaomi.vip.ui.widget.SwipeMenuLayout;
import com.xiaomi.vip.utils.AccountHelper;
import com.xiaomi.vip.backend.BackendServer;

import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The task screens from the start: tabs, begin, award, give up, a group's tasks, a target's detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class TaskScreensTest {
    /**
     * A fresh backend for each test, used by onServer and by the request checks.
     */
    private BackendServer mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = TestHost.prepare();
        // what the app's AccountChangeReceiver does when the host signs the account in
        AccountHelper.setCurUserId();
    }

    @BeforeClass
    public static void signedOutBefore() {
        // the user id is static: a start that follows another test's begins signed out, as its host does
        AccountHelper.setCurUserId((String) null);
    }

    @After
    public void tearDown() {
        // the user id is static: the next test's start begins signed out, as its host does
        AccountHelper.setCurUserId((String) null);
    }

    /** The view showing {@code text} under {@code root}, or null. */
    static TextView find(View root, String text) {
        // Depth first, in child order: returns the first TextView that shows exactly this text and
        // is visible along with all its ancestors.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static TextView waitText(Activity act, String text) {
        // The result of the wait is ignored and the search runs again, so this returns null if the
        // text never appears within 10 s.
        TestHost.waitFor(() -> find(act.getWindow().getDecorView(), text) != null, 10000);
        return find(act.getWindow().getDecorView(), text);
    }

    @Test
    public void homeMenuOpensTabsWithSeedData() {
        Activity home = Robolectric.buildActivity(IndexPageActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        View tool = waitText(home, "Tasks");
        // Climbs from the label to the nearest ancestor that has a click listener, since the label
        // itself may not be the clickable view.
        while (!tool.hasOnClickListeners()) {
            tool = (View) tool.getParent();
        }
        tool.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(TargetListActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        ActivityController<TargetListActivity> controller = Robolectric.buildActivity(TargetListActivity.class, intent).setup();
        TargetListActivity act = controller.get();
        assertNotNull(waitText(act, "Week of reading"));
        // newIntent hands the new extras to the running activity, so the tab switch happens on
        // that same instance; the tab's current id and its seed row are both checked.
        controller.newIntent(new Intent(intent).putExtra("Tab", "task"));
        assertEquals(TargetListActivity.TAB_TASK, act.getCurrentTabId());
        assertNotNull(waitText(act, "Sign in today"));
        controller.newIntent(new Intent(intent).putExtra("Tab", "Group"));
        assertEquals(TargetListActivity.TAB_CATEGORY, act.getCurrentTabId());
        assertNotNull(waitText(act, "Getting started"));
    }

    /** Clicks the list row holding {@code view}, as a tap on the row does. */
    static void clickRow(View view) {
        View row = view;
        // Climbs to the direct child of the AdapterView, so the position matches the row and not
        // one of its inner views.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    /** The view {@code id} in the row (or header) that shows {@code view}. */
    static View inRow(View view, int id) {
        View row = view;
        // Climbs until an ancestor holds the id; findViewById also searches that ancestor's
        // descendants, so this returns the first match in the smallest enclosing row.
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(id);
    }

    /** Moves a task on the replacement, as another device of the user would: given up, begun, ended. */
    private void onServer(long task, String... actions) throws Exception {
        for (String action : actions) {
            // Sends one GET per action, in the given order; for example, task 103 with "giveup"
            // requests baseUrl + "/user/giveuptask?taskid=103". The body is never read.
            new URL(mBackend.baseUrl() + "/user/" + action + "task?taskid=" + task).openStream().close();
        }
    }

    private TaskListActivity openGroup(long group) {
        // The group id travels under the "group" extra, the same key the group row sets when it is
        // tapped.
        Intent intent = new Intent("com.xiaomi.vip.action.VIP_GROUP_TASKS").putExtra("group", group);
        assertEquals(TaskListActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(TaskListActivity.class, intent).setup().get();
    }

    @Test
    public void groupRowOpensItsTasksAndBeginsOne() throws Exception {
        // Task 101 is put through giveup on the server before the tabs load, so its row is read
        // from that state.
        onServer(101, "giveup");
        TargetListActivity tabs = Robolectric.buildActivity(TargetListActivity.class,
                new Intent("com.xiaomi.vip.action.VIP_TASK_LIST").putExtra("Tab", "Group")).setup().get();
        clickRow(waitText(tabs, "Getting started"));
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertEquals(TaskListActivity.class.getName(), next.getComponent().getClassName());
        // The tapped group's id must be 11, carried under "group".
        assertEquals(11L, next.getLongExtra("group", 0));
        TaskListActivity list = Robolectric.buildActivity(TaskListActivity.class, next).setup().get();
        inRow(waitText(list, "Sign in today"), R.id.btn).performClick();
        // Stat 1 is the begun state; the row then offers Give up.
        assertTrue(TestHost.waitFor(() -> VipModel.getTaskInfo(101) != null && VipModel.getTaskInfo(101).stat == 1, 10000));
        assertTrue(mBackend.requests().contains("/user/starttask"));
        assertNotNull(waitText(list, "Give up"));
    }

    /** The button of task 103's row once the fresh list shows it finished. */
    private static TextView shareTakeAwardButton(Activity list) {
        // Polls until the row's button reads "Take award", which happens only after the list has
        // loaded the ended state; the wait's result is not checked, and the row is found again
        // afterwards.
        TestHost.waitFor(() -> {
            TextView row = find(list.getWindow().getDecorView(), "Share a photo");
            return row != null && "Take award".contentEquals(((TextView) inRow(row, R.id.btn)).getText());
        }, 10000);
        return (TextView) inRow(waitText(list, "Share a photo"), R.id.btn);
    }

    @Test
    public void takeAwardOfFinishedTask() throws Exception {
        // Giveup, start and end, in that order, take task 103 on the server to its ended state
        // before the group loads.
        onServer(103, "giveup", "start", "end");
        shareTakeAwardButton(openGroup(12)).performClick();
        // the seed user's 1250 (level 3) + 800 crosses level 4 at 2000
        assertTrue(TestHost.waitFor(() -> VipModel.getTaskInfo(103) != null && VipModel.getTaskInfo(103).stat == 4
                && VipModel.getUserInfo() != null
                && VipModel.getUserInfo().level == 4, 10000));
        // after the animations the screen offers its shortcut, then the level-up prompt
        assertTrue(TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        // The negative button turns down the shortcut; after that the level-up prompt, a dialog
        // that is not an AlertDialog, must show the "Level 3" text.
        AlertDialog shortcut = (AlertDialog) ShadowDialog.getLatestDialog();
        shortcut.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(TestHost.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof AlertDialog)
                && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Level 3") != null, 20000));
    }

    @Test
    public void giveUpBySwipingTheRow() throws Exception {
        // Giveup and then start leave task 102 begun on the server, so its row can be given up.
        onServer(102, "giveup", "start");
        TaskListActivity list = openGroup(11);
        View row = inRow(waitText(list, "Read the news"), R.id.btn);
        // Climbs to the row's top view, whose parent is the SwipeMenuLayout that swiping moves.
        while (!(row.getParent() instanceof SwipeMenuLayout)) {
            row = (View) row.getParent();
        }
        SwipeListView listView = (SwipeListView) list.findViewById(R.id.list);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        int[] origin = new int[2];
        listView.getLocationInWindow(origin);
        // Converts to list coordinates, starting at 80% of the row's width and halfway down its
        // height. For a row 400 px wide at the list's left edge, x starts at 320 and the swipe
        // ends 400 px to the left, at -80.
        float x = at[0] - origin[0] + row.getWidth() * 0.8f;
        float y = at[1] - origin[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // All four events share one down time, and their event times step by 50 ms, so the list
        // reads them as one left drag.
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 100, y, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x - 400, y, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x - 400, y, 0));
        // Searches under the SwipeMenuLayout, where the swipe has revealed the Give up menu.
        find((View) row.getParent(), "Give up").performClick();
        // Stat 0 is the not-begun state.
        assertTrue(TestHost.waitFor(() -> VipModel.getTaskInfo(102) != null && VipModel.getTaskInfo(102).stat == 0, 10000));
        assertTrue(mBackend.requests().contains("/user/giveuptask"));
        // the refreshed list shows every row again, the given-up one too
        assertTrue(TestHost.waitFor(() -> find(listView, "Read the news") != null && allRowsShown(listView), 10000));
    }

    /** Every row of the list is laid out and visible; none is left hidden by a row's end animation. */
    static boolean allRowsShown(AdapterView<?> list) {
        // A child that is hidden or only 1 px high is treated as collapsed by its end animation.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!list.getChildAt(i).isShown() || list.getChildAt(i).getHeight() <= 1) {
                return false;
            }
        }
        // The children must also match the adapter's count, so no row may be missing from the
        // layout.
        return list.getChildCount() == list.getAdapter().getCount();
    }

    @Test
    public void targetOpensItsDetailAndTakesItsAward() {
        TargetListActivity tabs = Robolectric.buildActivity(TargetListActivity.class,
                new Intent("com.xiaomi.vip.action.VIP_TASK_LIST")).setup().get();
        clickRow(waitText(tabs, "Set up your phone"));
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertEquals(TargetDetailActivity.class.getName(), next.getComponent().getClassName());
        TargetDetailActivity detail = Robolectric.buildActivity(TargetDetailActivity.class, next).setup().get();
        assertNotNull(waitText(detail, "Wallpaper"));
        View take = detail.findViewById(R.id.take_award);
        // The award can be taken before the click, and afterwards the button stays shown but is
        // disabled.
        assertTrue(take.isEnabled());
        take.performClick();
        assertTrue(TestHost.waitFor(() -> take.isShown() && !take.isEnabled(), 10000));
        assertTrue(mBackend.requests().contains("/user/awardtask"));
    }

    @Test
    public void refusedAwardIsShownAsTheMessage() throws Exception {
        onServer(103, "giveup", "start", "end");
        View button = shareTakeAwardButton(openGroup(12));
        // The button is captured while it reads "Take award", and the task is then given up on the
        // server, so the award request is refused and the server's message appears as a toast.
        onServer(103, "giveup");
        button.performClick();
        assertTrue(TestHost.waitFor(() -> "task not ended".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The refused row keeps its button on screen.
        assertTrue(button.isShown());
    }
}
