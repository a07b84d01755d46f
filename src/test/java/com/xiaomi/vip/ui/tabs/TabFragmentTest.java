/*
 * Checks that a TabFragment holds an onResult that arrives while the tab is hidden. The result
 * reaches onData only after the tab is shown again and onIdle runs.
 */
package com.xiaomi.vip.ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.protocol.RequestType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A tab holds the results that come while it is hidden and hands them on once it shows again.
 */
@RunWith(RobolectricTestRunner.class)
public class TabFragmentTest {

    /**
     * Minimal concrete tab: it returns an empty View, loads nothing, and records each request type
     * handed to onData, in order.
     */
    public static class Tab extends TabFragment {
        final List<RequestType> mGot = new ArrayList<>();

        @Override
        protected View createTabView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(getActivity());
        }

        @Override
        protected void loadTabData() {
        }

        @Override
        protected void onData(RequestType type, VipResponse res, Object[] requestParams) {
            mGot.add(type);
        }
    }

    @Test
    public void resultWhileHiddenWaitsUntilTheTabShows() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Tab tab = new Tab();
        // commitNow makes the add and the hide take effect before onResult is called.
        act.getFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        act.getFragmentManager().beginTransaction().hide(tab).commitNow();

        tab.onResult(RequestType.USER_INFO, new VipResponse(0, (Object) null), new Object[0]);
        // Moves the main looper six seconds ahead, so that any posted work has run while the tab
        // is still hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the delayed drain, still hidden
        assertTrue(tab.mGot.isEmpty());

        act.getFragmentManager().beginTransaction().show(tab).commitNow();
        // The test calls onIdle after showing the tab; the held result reaches onData then.
        tab.onIdle();
        assertEquals(List.of(RequestType.USER_INFO), tab.mGot);
    }
}
