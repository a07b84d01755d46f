/*
 * Exercises the awards screen against the backend replacement: both tabs fill, two rows of the got
 * tab are selected and deleted after a confirm dialog, and one coupon is used. open prepares the
 * host, keeps the backend so tests can read the request paths it received, and starts the screen.
 * rowsOf waits for a tab's list and returns its adapter without the header wrapper, so positions
 * count data rows only. positionOf picks rows by award name.
 */
package com.xiaomi.vip.ui.award;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.backend.BackendServer;
import com.xiaomi.vip.protocol.AwardInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** My awards: the got and not-got tabs, deleting two awards, using one. */
@RunWith(RobolectricTestRunner.class)
public class AwardActivityTest {
    /**
     * Set by open; tests read its request paths afterwards to check what reached the backend.
     */
    private BackendServer mBackend;

    private AwardActivity open() throws Exception {
        mBackend = TestHost.prepare();
        return Robolectric.buildActivity(AwardActivity.class, new Intent("com.xiaomi.vip.action.VIP_AWARD_LIST")).setup().get();
    }

    /** The list adapter of a tab, once it has rows. */
    private static ListAdapter rowsOf(AwardActivity activity, int tab) {
        // Pager fragments are tagged "android:switcher:<pager id>:<position>", so tab 0 is the got
        // tab and tab 1 the not-got tab.
        String tag = "android:switcher:" + R.id.pager + ":" + tab;
        ListAdapter[] adapter = new ListAdapter[1];
        assertTrue(TestHost.waitFor(() -> {
            Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
            ListView list = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.list);
            // The cast assumes the list adapter is header-wrapped; an unwrapped adapter would
            // throw ClassCastException inside the wait.
            adapter[0] = list == null || list.getAdapter() == null ? null
                    : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
            return adapter[0] != null && adapter[0].getCount() > 0;
        }, 5000));
        return adapter[0];
    }

    /**
     * Returns the first index whose name equals name when match is true, or differs from it when
     * match is false, and -1 when there is none. For example, names [Welcome coupon, A, B] give 0
     * for true and 1 for false.
     */
    private static int positionOf(ListAdapter adapter, String name, boolean match) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(((AwardInfo) adapter.getItem(i)).name) == match) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void listsAwardsGotAndNotGot() throws Exception {
        AwardActivity activity = open();
        assertTrue(rowsOf(activity, 0).getCount() > 0);
        ViewGroup tabs = activity.getActionBar().getCustomView().findViewById(R.id.tabs);
        tabs.getChildAt(1).performClick();
        assertTrue(rowsOf(activity, 1).getCount() > 0);
    }

    @Test
    public void deletesTwoSelectedAwards() throws Exception {
        AwardActivity activity = open();
        ListAdapter got = rowsOf(activity, 0);
        int before = got.getCount();
        // A row built with null parent and convertView is a fresh view bound to the same data. The
        // long click on it starts selection on the first non-coupon row.
        int first = positionOf(got, "Welcome coupon", false);
        got.getView(first, null, null).performLongClick();
        // The second row is the one after the first, skipping ahead one more when that one is the
        // coupon. For example, first 1 and coupon at 2 give 3.
        int second = first + 1 == positionOf(got, "Welcome coupon", true) ? first + 2 : first + 1;
        got.getView(second, null, null).performClick();
        // The bottom bar asks for confirmation; accepting it sends the delete.
        activity.findViewById(R.id.bottom_bar_id).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // before was read ahead of the selection, so the wait needs exactly the two chosen rows
        // gone.
        assertTrue(TestHost.waitFor(() -> got.getCount() == before - 2, 5000));
        assertTrue(mBackend.requests().contains("/user/deleteaward"));
    }

    @Test
    public void usesAnAward() throws Exception {
        AwardActivity activity = open();
        ListAdapter got = rowsOf(activity, 0);
        // The button inside the coupon's row opens a dialog whose positive button confirms the
        // use.
        got.getView(positionOf(got, "Welcome coupon", true), null, null).findViewById(R.id.btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The position is looked up again on each poll, so rows moving after the update do not
        // break the check; a uTime above zero marks the award as used.
        assertTrue(TestHost.waitFor(() -> ((AwardInfo) got.getItem(positionOf(got, "Welcome coupon", true))).uTime > 0, 5000));
        // Counting every matching path, rather than calling contains, also fails the test if the
        // use request was sent twice.
        assertEquals(1, mBackend.requests().stream().filter("/user/useaward"::equals).count());
    }
}
