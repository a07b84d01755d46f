// Stand-in for the pull-to-refresh library's in.srain.cube.views.ptr.PtrClassicDefaultHeader: a plain header
// with a state title and a "last update" line kept per screen in shared preferences.
package in.srain.cube.views.ptr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.vip.R;

public class PtrClassicDefaultHeader extends LinearLayout {

    private static final String PREFS = "cube_ptr_classic_last_update";

    private final TextView mTitle;
    private final TextView mLastUpdate;
    private String mLastUpdateKey;
    private boolean mUpdaterRunning;

    private final Runnable mLastTimeUpdater = new Runnable() {
        @Override
        public void run() {
            showLastUpdate();
            // runs while the header shows
            if (mUpdaterRunning && getBottom() > 0) {
                postDelayed(this, 1000);
            } else {
                mUpdaterRunning = false;
            }
        }
    };

    public PtrClassicDefaultHeader(Context context) {
        this(context, null);
    }

    public PtrClassicDefaultHeader(Context context, AttributeSet attrs) {
        // The header is built from two bare text lines here. The library's header inflates a
        // layout that also holds a rotating arrow and a progress bar.
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(0, pad, 0, pad);
        mTitle = new TextView(context);
        mTitle.setId(R.id.ptr_classic_header_rotate_view_header_title);
        mTitle.setText(R.string.cube_ptr_pull_down_to_refresh);
        mLastUpdate = new TextView(context);
        mLastUpdate.setId(R.id.ptr_classic_header_rotate_view_header_last_update);
        mLastUpdate.setVisibility(GONE);
        addView(mTitle);
        addView(mLastUpdate);
    }

    public void setLastUpdateTimeKey(String key) {
        mLastUpdateKey = key;
    }

    public void setTitleTextColor(int color) {
        mTitle.setTextColor(color);
    }

    public void setLastUpdateTimeTextColor(int color) {
        mLastUpdate.setTextColor(color);
    }

    public void stopLastTimeUpdater() {
        mUpdaterRunning = false;
        removeCallbacks(mLastTimeUpdater);
    }

    void onPositionChanged(boolean canRelease) {
        mTitle.setText(canRelease ? R.string.cube_ptr_release_to_refresh : R.string.cube_ptr_pull_down_to_refresh);
        if (!mUpdaterRunning) {
            mUpdaterRunning = true;
            postDelayed(mLastTimeUpdater, 1000);
            showLastUpdate();
        }
    }

    void onRefreshStateChanged(boolean refreshing) {
        mTitle.setText(refreshing ? R.string.cube_ptr_refreshing : R.string.cube_ptr_refresh_complete);
        if (refreshing) {
            showLastUpdate();
        } else {
            stopLastTimeUpdater();
            if (mLastUpdateKey != null) {
                prefs().edit().putLong(mLastUpdateKey, System.currentTimeMillis()).apply();
            }
        }
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void showLastUpdate() {
        long last = mLastUpdateKey == null ? 0 : prefs().getLong(mLastUpdateKey, 0);
        if (last <= 0) {
            mLastUpdate.setVisibility(GONE);
            return;
        }
        int seconds = (int) Math.max(0, (System.currentTimeMillis() - last) / 1000);
        String ago;
        if (seconds < 60) {
            ago = getResources().getQuantityString(R.plurals.cube_ptr_seconds_ago, seconds, seconds);
        } else if (seconds < 3600) {
            ago = getResources().getQuantityString(R.plurals.cube_ptr_minutes_ago, seconds / 60, seconds / 60);
        } else {
            // Any gap of an hour or more is always given in hours here. The library's header
            // switches to a formatted date once the gap passes a day.
            ago = getResources().getQuantityString(R.plurals.cube_ptr_hours_ago, seconds / 3600, seconds / 3600);
        }
        mLastUpdate.setText(getResources().getString(R.string.cube_ptr_last_update) + ago);
        mLastUpdate.setVisibility(VISIBLE);
    }
}
