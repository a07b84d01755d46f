/*
 * A compound view that inflates a title-and-description layout into itself. It fills the title and
 * description from XML attributes and exposes the description and award text views to callers.
 * When the view is attached, the inflated child's height is synced to the height this view was
 * given by its parent.
 */
package com.xiaomi.vip.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.vip.R;

public class TitleDescriptionView extends FrameLayout {

    private View view;
    private TextView titleView;
    private TextView desView;
    private TextView takeAwardView;

    /**
     * Used when the view is created in code; no XML attributes are available, so the title and
     * description start empty.
     */
    public TitleDescriptionView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TitleDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TitleDescriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        // Passing this view as root with attachToRoot false lets the inflater create layout params
        // for the layout's root element, which addView then keeps.
        view = mInflater.inflate(R.layout.common_title_description, this, false);
        addView(view);

        //view mapping
        titleView = (TextView) view.findViewById(R.id.title);
        desView = (TextView) view.findViewById(R.id.description);
        takeAwardView = (TextView)view.findViewById(R.id.take_award);
        //get value from the layout file, like   title="@string/strName"
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleDescriptionView, defStyleAttr, 0);
        // Index 0 is read as the title and index 1 as the description. An unset attribute gives
        // null, which leaves that text empty.
        CharSequence titleAttr = a.getText(0);
        CharSequence desAttr = a.getText(1);

        //assignment
        titleView.setText(titleAttr);
        desView.setText(desAttr);

        // The TypedArray goes back to the shared pool once both values are read, so it must not be
        // used after this call.
        a.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        //copy the height of this view's LayoutParams to the inflated child view
        ViewGroup.LayoutParams parentLayoutParams = getLayoutParams();
        ViewGroup.LayoutParams currentLayoutParams = view.getLayoutParams();
        // If the child has no params, new RelativeLayout params take both width and height from
        // this view. Otherwise only the height is copied and the child keeps its inflated width.
        if (currentLayoutParams == null) {
            currentLayoutParams = new RelativeLayout.LayoutParams(parentLayoutParams.width, parentLayoutParams.height);
        } else {
            currentLayoutParams.height = parentLayoutParams.height;
        }
        view.setLayoutParams(currentLayoutParams);
    }

    public TextView getDescriptionView() {
        return desView;
    }
    public TextView getTakeAwardView(){
        return takeAwardView;
    }
}
