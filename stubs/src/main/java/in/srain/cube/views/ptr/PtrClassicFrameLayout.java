// Stand-in for the pull-to-refresh library's in.srain.cube.views.ptr.PtrClassicFrameLayout: a PtrFrameLayout
// that makes its own PtrClassicDefaultHeader.
package in.srain.cube.views.ptr;

import android.content.Context;
import android.util.AttributeSet;

public class PtrClassicFrameLayout extends PtrFrameLayout {

    private PtrClassicDefaultHeader mHeader;

    public PtrClassicFrameLayout(Context context) {
        this(context, null);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHeader = new PtrClassicDefaultHeader(context);
        // Unlike the library, which also registers this header with addPtrUIHandler, this stub
        // updates the header only through the onPositionChanged and onRefreshStateChanged
        // overrides below.
        setHeaderView(mHeader);
    }

    public PtrClassicDefaultHeader getHeader() {
        return mHeader;
    }

    /** The last update time is kept per class of the given object. */
    public void setLastUpdateTimeRelateObject(Object object) {
        mHeader.setLastUpdateTimeKey(object.getClass().getName());
    }

    public void setLastUpdateTimeTextColor(int color) {
        mHeader.setLastUpdateTimeTextColor(color);
    }

    public void setTitleTextColor(int color) {
        mHeader.setTitleTextColor(color);
    }

    @Override
    protected void onPositionChanged(boolean canRelease) {
        mHeader.onPositionChanged(canRelease);
    }

    @Override
    protected void onRefreshStateChanged(boolean refreshing) {
        mHeader.onRefreshStateChanged(refreshing);
    }
}
