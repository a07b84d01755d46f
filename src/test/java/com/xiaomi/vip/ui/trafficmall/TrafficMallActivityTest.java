/*
 * Opens the traffic mall through its action and waits for the store rows to load. It first taps
 * the piece button that costs more than the user holds and reads the refusal. It then buys the
 * cheaper piece, picking a number in a list dialog and confirming the exchange. Finally it shows
 * that the refreshed store now refuses the same piece. Messages are read from the latest alert
 * dialog's custom view.
 */
package com.xiaomi.vip.ui.trafficmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Exchanging traffic pieces: a number picked, the exchange confirmed, and too few pieces refused. */
@RunWith(RobolectricTestRunner.class)
public class TrafficMallActivityTest {

    /** The piece button at {@code fraction} of the first row of pieces. */
    private static View piece(ListView list, int fraction) {
        // Inflates a new row for each position and returns the first one that holds the button;
        // the click works because the adapter binds the listener when the row is made. It fails
        // the test if no row has the button.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(fraction) != null) {
                return row.findViewById(fraction);
            }
        }
        throw new AssertionError("no pieces row");
    }

    private static String shownMessage() {
        // The message counts only when the dialog's set view is a TextView; any other dialog reads
        // as an empty string.
        View view = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void pickNumberAndExchange() throws Exception {
        BackendServer backend = TestHost.prepare();
        Intent action = new Intent("com.xiaomi.vip.action.VIP_TRAFFIC_MALL");
        assertEquals(TrafficMallActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(action, 0).activityInfo.name);
        TrafficMallActivity mall = Robolectric.buildActivity(TrafficMallActivity.class, action).setup().get();
        ListView list = mall.findViewById(R.id.list);
        // More than three rows means the store data has arrived, not just the fixed rows.
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getCount() > 3, 10000));

        // With 30 pieces held, the 50-piece button is refused.
        piece(list, R.id.fraction_2).performClick(); // 50 pieces, 30 held
        assertEquals("Not enough pieces", shownMessage());

        piece(list, R.id.fraction_1).performClick(); // 20 pieces, two numbers to pick from
        // Picks the second of the two numbers in the list dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Gives the pick 100 ms to settle before confirming.
        TestHost.waitFor(() -> false, 100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.waitFor(() -> backend.requests().contains("/user/awardtask"), 10000));
        assertTrue(TestHost.waitFor(() -> "Exchanged".equals(shownMessage()), 10000));

        // The refreshed store shows that the 10 pieces left no longer buy this one.
        assertTrue(TestHost.waitFor(() -> {
            piece(list, R.id.fraction_1).performClick();
            return "Not enough pieces".equals(shownMessage());
        }, 10000));
    }
}
