/*
 * Walks the device-usage records from the list into a record's detail, its history and a special
 * record. open clicks a list row and returns the started intent with its component set to the
 * activity that resolves it, so the assertions can compare class names. Each screen is built from
 * such an intent and then waited on until its views fill.
 */
package com.xiaomi.vip.ui.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.ui.widget.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Device-usage records: the list, a record's detail with its graph and history, a special record. */
@RunWith(RobolectricTestRunner.class)
public class RecordEventListActivityTest {

    /** Clicks row {@code position} of the records list and returns the screen it asks for. */
    private static Intent open(RecordEventListActivity records, int position) {
        ListView list = records.findViewById(R.id.listview);
        list.performItemClick(null, position, 0);
        Intent next = shadowOf(records).getNextStartedActivity();
        // Setting the class from the resolved activity makes getComponent non-null even when the
        // intent only named an action.
        next.setClassName(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(next, 0).activityInfo.name);
        return next;
    }

    private static boolean hasRows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        // More than one row is needed, so a list holding a single row does not count as loaded.
        return list.getAdapter() != null && list.getAdapter().getCount() > 1;
    }

    @Test
    public void recordDetailGraphHistoryAndSpecial() throws Exception {
        TestHost.prepare();
        RecordEventListActivity records = Robolectric.buildActivity(RecordEventListActivity.class,
                new Intent("com.xiaomi.vip.action.VIP_EVENT_RECORDER")).setup().get();
        assertTrue(TestHost.waitFor(() -> hasRows(records, R.id.listview), 10000));

        Intent detailIntent = open(records, 0);
        assertEquals(RecordEventDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        RecordEventDetailActivity detail = Robolectric.buildActivity(RecordEventDetailActivity.class, detailIntent).setup().get();
        GraphView graph = detail.findViewById(R.id.graph_view);
        assertTrue(TestHost.waitFor(() -> graph.getChildCount() == 5, 10000)); // one bar a day

        // The history button sits in the action bar's custom view, not in the content layout.
        detail.getActionBar().getCustomView().findViewById(R.id.btn_history).performClick();
        Intent historyIntent = shadowOf(detail).getNextStartedActivity();
        RecordEventHistoryActivity history = Robolectric.buildActivity(RecordEventHistoryActivity.class, historyIntent).setup().get();
        assertTrue(TestHost.waitFor(() -> hasRows(history, R.id.listview), 10000));

        // Row 2 of the same list leads to the special record's screen rather than the ordinary
        // detail.
        Intent specialIntent = open(records, 2);
        assertEquals(SpecialEventDetailActivity.class.getName(), specialIntent.getComponent().getClassName());
        SpecialEventDetailActivity special = Robolectric.buildActivity(SpecialEventDetailActivity.class, specialIntent).setup().get();
        ViewGroup custom = special.findViewById(R.id.custom_layout);
        // The special record shows a single custom child, whose text must read "3 charges".
        assertTrue(TestHost.waitFor(() -> custom.getChildCount() == 1, 10000));
        assertEquals("3 charges", ((TextView) custom.getChildAt(0)).getText().toString());
    }
}
