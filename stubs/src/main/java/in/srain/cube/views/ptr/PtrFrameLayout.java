// Stand-in for the pull-to-refresh library's in.srain.cube.views.ptr.PtrFrameLayout: a plain frame that
// holds a header above its content; pulling the content down past the header height starts a refresh.
package in.srain.cube.views.ptr;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.xiaomi.vip.R;

public class PtrFrameLayout extends FrameLayout {

    private int mHeaderId;
    private int mContentId;
    private float mResistance = 1.7f;
    private float mRatioToRefresh = 1.2f;
    private boolean mKeepHeaderWhenRefresh = true;

    private View mHeaderView;
    private View mContent;
    private PtrHandler mPtrHandler;

    private int mOffset;
    private boolean mRefreshing;
    private boolean mDragging;
    private float mLastY;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PtrFrameLayout, 0, 0);
        mHeaderId = a.getResourceId(R.styleable.PtrFrameLayout_ptr_header, 0);
        mContentId = a.getResourceId(R.styleable.PtrFrameLayout_ptr_content, 0);
        mResistance = a.getFloat(R.styleable.PtrFrameLayout_ptr_resistance, mResistance);
        mRatioToRefresh = a.getFloat(R.styleable.PtrFrameLayout_ptr_ratio_of_header_height_to_refresh, mRatioToRefresh);
        mKeepHeaderWhenRefresh = a.getBoolean(R.styleable.PtrFrameLayout_ptr_keep_header_when_refresh, true);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (mHeaderId != 0) {
            mHeaderView = findViewById(mHeaderId);
        }
        if (mContentId != 0) {
            mContent = findViewById(mContentId);
        }
        // Extra children are passed over here, while the library's frame throws
        // IllegalStateException when it holds more than two.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (mContent == null && child != mHeaderView) {
                mContent = child;
            }
        }
        if (mHeaderView != null) {
            mHeaderView.bringToFront();
        }
    }

    public void setHeaderView(View header) {
        if (mHeaderView != null && mHeaderView.getParent() == this) {
            removeView(mHeaderView);
        }
        mHeaderView = header;
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public View getContentView() {
        return mContent;
    }

    public void setPtrHandler(PtrHandler handler) {
        mPtrHandler = handler;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /** Opens the header and starts a refresh at once, as if the user had pulled. */
    public void autoRefresh() {
        if (mRefreshing) {
            return;
        }
        startRefresh();
    }

    /** Ends the refresh and closes the header. */
    public void refreshComplete() {
        boolean was = mRefreshing;
        mRefreshing = false;
        // The header snaps shut at once here. The library scrolls it closed over a set duration
        // and may first wait out a minimum loading time.
        setOffset(0);
        if (was) {
            onRefreshStateChanged(false);
        }
    }

    private void startRefresh() {
        mRefreshing = true;
        // The header opens or holds in one jump here, where the library animates the move.
        setOffset(mKeepHeaderWhenRefresh ? headerHeight() : 0);
        onRefreshStateChanged(true);
        if (mPtrHandler != null) {
            mPtrHandler.onRefreshBegin(this);
        }
    }

    /** Hook for subclasses: a refresh began (true) or completed (false). */
    protected void onRefreshStateChanged(boolean refreshing) {
    }

    /** Hook for subclasses: the header moved; canRelease tells whether releasing now refreshes. */
    protected void onPositionChanged(boolean canRelease) {
    }

    private boolean canRelease() {
        return mOffset >= headerHeight() * mRatioToRefresh;
    }

    private int headerHeight() {
        return mHeaderView == null ? 0 : mHeaderView.getMeasuredHeight();
    }

    private void setOffset(int offset) {
        mOffset = Math.max(0, offset);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int pt = getPaddingTop();
        if (mHeaderView != null) {
            int h = mHeaderView.getMeasuredHeight();
            mHeaderView.layout(mHeaderView.getLeft(), pt + mOffset - h, mHeaderView.getRight(), pt + mOffset);
        }
        if (mContent != null) {
            mContent.layout(mContent.getLeft(), mContent.getTop() + mOffset, mContent.getRight(), mContent.getBottom() + mOffset);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mContent == null || mHeaderView == null || mRefreshing) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mLastY;
                mLastY = ev.getY();
                if (!mDragging && dy > 0 && mPtrHandler != null
                        && mPtrHandler.checkCanDoRefresh(this, mContent, mHeaderView)) {
                    mDragging = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mDragging) {
                    setOffset(mOffset + (int) (dy / mResistance));
                    onPositionChanged(canRelease());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    if (mOffset > 0 && canRelease()) {
                        startRefresh();
                    } else {
                        setOffset(0);
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
