// Stand-in for the MIUI platform class miui.view.ViewPager: only the members this app calls.
package miui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A paging ViewGroup: the framework's own pager (com.android.internal.widget.ViewPager), whose adapters
 * extend com.android.internal.widget.PagerAdapter.
 */
public class ViewPager extends com.android.internal.widget.ViewPager {

    public interface OnPageChangeListener extends com.android.internal.widget.ViewPager.OnPageChangeListener {
    }

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
