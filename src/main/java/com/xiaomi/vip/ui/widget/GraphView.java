/*
 * Shows a series of long values in one of two forms: a filled line chart drawn in onDraw, or a row
 * of bar child views. Both scale values so that mMaxValue maps to the graph item height. setData
 * is the entry point. Data carried by the event is shown directly; otherwise today's local data is
 * loaded on a background thread and fed back through setData on the UI thread. updateGraph
 * rebuilds the layout for the current type, and changeType toggles between the two forms. The
 * mIsLocalData flag decides whether the description is blanked and whether another local lookup
 * starts.
 */
package com.xiaomi.vip.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.EventData;
import com.xiaomi.vip.statistics.StatisHelper;
import com.xiaomi.vip.statistics.StatisModel;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.ScreenUtils;
import com.xiaomi.vip.utils.UiUtils;

/**
 * 数据图表
 */
public class GraphView extends LinearLayout {
    private static final long MAX_VALUE = 100;
    private static final int X_DEFAULT_GAP = 0;
    private static final int X_DEFAULT_SCALE = 20;
    private static final int MAX_HEIGHT = UiUtils.getDimen(R.dimen.graph_item_height);

    private int mXGap = X_DEFAULT_GAP;
    private int mXScale = X_DEFAULT_SCALE;
    private int mYBottom = MAX_HEIGHT;
    /**
     * Values are scaled against this. setData falls back to 100 when the event gives no positive
     * maximum, so the divisions in drawing and bar sizing never use zero or a negative divisor.
     */
    private long mMaxValue = MAX_VALUE;//默认最大值为100
    /**
     * Holds 24 zero slots until setData replaces the array with the event's own data array.
     */
    private long[] mValues = new long[24];
    private int mType = GraphType.Line.getValue();
    /**
     * Set to true when a local lookup starts, and cleared by the next setData call whose event has
     * data.
     */
    private boolean mIsLocalData;

    public GraphView(Context context) {
        super(context);
        init();
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isLineGraph()) {
            onDrawLine(canvas);
        }
    }

    private void onDrawLine(Canvas canvas) {
        Paint linePind = new Paint();
        linePind.setAntiAlias(true);  //抗锯齿
        linePind.setColor(UiUtils.getColor(R.color.white_alpha_40));
        linePind.setStyle(Paint.Style.FILL);

        // The outline starts on the baseline under the first point, rises through every value and
        // drops back to the baseline under the last point. Filling it shades the whole area under
        // the line.
        if (ContainerUtil.hasData(mValues)) {
            //封闭折线
            long drawX = mXGap;
            long drawY = mYBottom;
            Path path = new Path();
            path.moveTo(drawX, drawY);  //路径起始点

            int scale;
            for (int i = 0; i < mValues.length; ++i) {
                scale = mXGap + mXScale * i;
                drawX = scale;
                // Example with an item height of 200 px, a bottom of 200 and a max of 100: a value
                // of 50 gives y = 200 − 50·200/100 = 100, which is halfway up. Multiplying before
                // the long division keeps small values from truncating to zero first.
                drawY = mYBottom - mValues[i] * MAX_HEIGHT / mMaxValue;
                path.lineTo(drawX, drawY);
            }

            drawX = mXGap + (mValues.length - 1) * mXScale;
            drawY = mYBottom;
            path.lineTo(drawX, drawY);
            canvas.drawPath(path, linePind);
        }
    }

    private void init() {
        // A LinearLayout skips onDraw by default because it is a ViewGroup; this call turns
        // drawing on so the line chart appears.
        setWillNotDraw(false);  //调用onDraw
        updateGraph();
    }

    private void updateGraph() {
        if (isBarGraph()) {
            initBarGraph();
        } else if (isLineGraph()) {
            initLineGraph();
        }
    }

    private void updateDesc(EventData eventData, TextView textView) {
        if (StatisHelper.supportEvent(eventData.eventId)) {
            // For supported events, the description is blanked while locally loaded data is shown.
            // Otherwise the event's own description is used.
            textView.setText(mIsLocalData && eventData.hasData() ? "" : eventData.description);
        } else {
            textView.setText(StatisHelper.nonsupportDesc(eventData.eventId, eventData.description));
        }
    }

    private void findLocalData(final EventData eventData, final TextView textView) {
        RunnableHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The lookup runs off the UI thread. The event and the views are touched only
                // inside the UI-thread runnable that receives the result.
                final long[] data = StatisHelper.getLocalDataOfToday(eventData);

                RunnableHelper.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        eventData.data = data;
                        // clearLocal is false here, so data read locally is not cleared. If the
                        // result is still empty, the call lands in the mIsLocalData branch and
                        // only refreshes the description instead of starting another lookup.
                        setData(eventData, textView, false);
                    }
                });
            }
        });
    }

    public void setData(EventData eventData, TextView textView, boolean clearLocal) {
        if (eventData.hasData()) {
            mValues = eventData.data;
            mType = eventData.showType;
            mMaxValue = eventData.maxData > 0 ? eventData.maxData : MAX_VALUE;
            updateGraph();
            updateDesc(eventData, textView);
            // The flag is reset only after updateDesc, so data that came back from findLocalData
            // still gets the blanked description.
            mIsLocalData = false;
            if (clearLocal) {
                clearLocal(eventData.eventId);
            }

        } else if (mIsLocalData){
            updateDesc(eventData, textView);

        } else {
            findLocalData(eventData, textView);
            // Set so that a repeated call with still-empty data does not start a second background
            // lookup.
            mIsLocalData = true;
        }
    }

    private void clearLocal(long eventId) {
        StatisModel.clearUploaded(eventId);
    }

    public boolean isBarGraph() {
        return mType == GraphType.Bar.getValue();
    }

    public boolean isLineGraph() {
        return mType == GraphType.Line.getValue();
    }

    public void setType(int type) {
        mType = type;
    }

    /**
     * Any type other than Bar, including an unknown value, switches to Bar.
     */
    public void changeType() {
        if (isBarGraph()) {
            mType = GraphType.Line.getValue();
            initLineGraph();
        } else {
            mType = GraphType.Bar.getValue();
            initBarGraph();
        }
    }

    private void initBarGraph() {
        if (!ContainerUtil.isEmpty(mValues)) {
            removeAllViews();

            float weight = 1;
            int margin = UiUtils.getDimen(R.dimen.small_margin_5);
            int height;
            for (long value: mValues) {
                View item = inflate(getContext(), R.layout.graph_item_layout, null);
                // Bar height uses the same scale as the line, value·MAX_HEIGHT/mMaxValue, cut to
                // an int. Every bar gets equal weight and the same margin on both sides.
                height = (int) (MAX_HEIGHT * value / mMaxValue);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
                params.weight = weight;
                params.leftMargin = margin;
                params.rightMargin = margin;

                addView(item, params);
            }
        }
    }

    private void initLineGraph() {
        if (!ContainerUtil.isEmpty(mValues)) {
            removeAllViews();

            // The width comes from the full screen resolution rather than the view's measured
            // width, minus the gap on each side.
            int screenWidth = ScreenUtils.getScreenResolution(getContext()).x;
            // Example: on a 1080 px screen with zero gap and 24 values, the step is 1080 / 23 ≈
            // 46.96, truncated to 46.
            int graphWidth = screenWidth - mXGap * 2;

            // Divides by length minus 1, so the last value lands at the right edge of the
            // graph width.
            mXScale = (int) (graphWidth * 1.0f / (mValues.length - 1));
        }
    }

    public enum GraphType {
        Bar(0),
        Line(1),
        ;

        private int mValue;
        GraphType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Any value other than 0 or 1 falls back to Bar.
         */
        public static GraphType fromValue(int value) {
            GraphType graphType = Bar;
            switch (value) {
                case 0:
                    graphType = Bar;
                    break;
                case 1:
                    graphType = Line;
                    break;
            }
            return graphType;
        }
    }
}
