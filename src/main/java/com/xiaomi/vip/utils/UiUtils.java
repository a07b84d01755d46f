package com.xiaomi.vip.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.ui.textutils.TaggedTextParser;

import java.lang.ref.WeakReference;

import miui.app.ProgressDialog;

public class UiUtils {

    public static final  float MIN_PIXEL_WIDTH = 0.5f;
    public static final float DELTA = 1e-6f;
    public static final String TAG = "UiUtils";

    private UiUtils() {
    }



    /**
     * 为什么用DialogInterface? Dialog和AlertDialog都继承它.
     */
    public static void dismissDialogSafe(DialogInterface dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                MvLog.warn(TAG, "dismiss dialog exception %s", e);
            }
        }
    }

    /**
     * Enlarge the touch area of a view, so that user can easily press it.
     */
    public static void enlargeHitRect(final View smallButton, final View parent,
                                      final int expandWidth, final int expandHeight) {
        enlargeHitRect(smallButton, parent, new SimpleEnlargeHitRectListener(expandWidth, expandHeight));
    }

    /**
     * Enlarge the touch area of a view, so that user can easily press it.
     *
     * @param smallButton The small button.
     * @param parent      Should be the view above the small button.
     * @param listener    The listener control the size of Hit Rect.
     */
    public static void enlargeHitRect(final View smallButton, final View parent,
                                      final EnlargeHitRectListener listener) {
        UiUtils.waitLayoutComplete(new OnLayoutCompleteListener() {

            @Override
            public void onLayoutComplete(boolean wasLayoutComplete) {
                Rect rect = new Rect();
                // The hit rect is read only after layout, when it has real bounds instead of
                // zeros.
                smallButton.getHitRect(rect);
                rect = listener.getExpandedHitRect(smallButton, parent, rect);
                TouchDelegate touchDelegate = new TouchDelegate(rect, smallButton);
                parent.setTouchDelegate(touchDelegate);
            }

        }, smallButton, parent);
    }

    /**
     * wait for layout complete, so we can call functions like getWidth, getHeight.
     * you can try your best to call it earlier.
     */
    public static void waitLayoutComplete(final OnLayoutCompleteListener onGlobalLayoutListener, final View... views) {
        int size = ContainerUtil.getSize(views);
        if (size > 0) {
            if (isAllLayoutComplete(views)) {
                if (onGlobalLayoutListener != null) {
                    onGlobalLayoutListener.onLayoutComplete(true);
                }
            } else { // wait for complete
                for (final View view : views) {
                    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            if (isAllLayoutComplete(views)) {
                                if (onGlobalLayoutListener != null) {
                                    onGlobalLayoutListener.onLayoutComplete(false);
                                }
                                // remove the listener
                                try {
                                    // Only removed after all views are laid out, so the listener
                                    // keeps firing until then.
                                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } catch (Exception e) {
                                    MvLog.error(this, "%s", e);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    private static boolean isAllLayoutComplete(View... view) {
        boolean ok = true;
        for (View v : view) {
            // A view with zero width or height counts as not laid out, even when it was measured
            // to zero on purpose.
            if (v.getWidth() == 0 || v.getHeight() == 0) {
                ok = false;
                break;
            }
        }
        return ok;
    }

    /**
     * Returns defaultValue for null, empty or unparsable input, such as "#12" or an unknown name.
     */
    public static int parseColor(String color, int defaultValue) {
        int result = defaultValue;
        try {
            if (!ContainerUtil.isEmpty(color)) {
                result = Color.parseColor(color);
            }
        } catch (Exception e) {
            MvLog.error(TAG, "failed to parse color %s for %s", color, e);
        }
        return result;
    }

    /**
     * set text on {@link TextView}
     */
    public static void setTaggedText(Context context, TextView textView, String text, boolean setNoneIfEmpty) {
        if (ContainerUtil.hasData(text)) {
            CharSequence string = TaggedTextParser.parseTaggedText(context, text);
            textView.setText(string);
        } else if (setNoneIfEmpty) {
            textView.setText("");
        }

    }

    public static void clearDrawables(TextView textView) {
        textView.setCompoundDrawables(null, null, null, null);
    }

    /**
     * return true if the two floats are nearly equal
     */
    public static boolean isNear(float value1, float value2) {
        // Absolute tolerance of 1e-6, which suits small values but is very strict for large ones.
        return Math.abs(value1 - value2) < DELTA;
    }

    /**
     * Set background color of a View no matter what the shape is.
     *
     * @param background support ShapeDrawable, GradientDrawable and ColorDrawable
     * @param color      argb color
     */
    public static Drawable setColor(Drawable background, int color) {
        // mutate() keeps the colour change from spreading to other views that share the same
        // drawable state. The same instance is returned so callers can chain.
        if (background instanceof ShapeDrawable) {
            ((ShapeDrawable) background.mutate()).getPaint().setColor(color);
        } else if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setColor(color);
        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable) background.mutate()).setColor(color);
        } else {
            MvLog.warn(TAG, "Not a valid background type");
        }

        return background;
    }

    public static void setBackgroundBorderAttributes(View view, int borderWidth, int borderColor, float radius) {
        Drawable background = view.getBackground();

        setStrokeAttributes(background, borderWidth, borderColor, radius);
    }

    /**
     * Only GradientDrawable is changed, after mutate() so shared state is left alone; other types
     * are returned untouched.
     */
    public static Drawable setStrokeAttributes(Drawable background, int borderWidth, int borderColor, float radius) {

        if (background instanceof GradientDrawable) {
            final GradientDrawable shape = (GradientDrawable) background.mutate();

            shape.setStroke(borderWidth, borderColor);
            shape.setCornerRadius(radius);
        }

        return background;
    }


    /**
     * show or hide the view depending on the value
     * @param view the view
     * @param show if it is true then show it or it will be hide
     */
    public static void showOrHide(View view, boolean show) {
        if (view != null)
            view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public interface OnLayoutCompleteListener {
        /**
         * @param hasCompleteBeforeListen indicate whether layout complete before you call {@link UiUtils#waitLayoutComplete}
         */
        void onLayoutComplete(boolean hasCompleteBeforeListen);
    }

    public interface EnlargeHitRectListener {
        Rect getExpandedHitRect(View smallButton, View parent, Rect originalHitRect);
    }

    public static class SimpleEnlargeHitRectListener implements EnlargeHitRectListener {
        private int expandWidth;
        private int expandHeight;

        public SimpleEnlargeHitRectListener(int expandDx, int expandDy) {
            this.expandWidth = expandDx;
            this.expandHeight = expandDy;
        }

        @Override
        public Rect getExpandedHitRect(View smallButton, View parent, Rect originalHitRect) {
            // Negative insets grow the rect: 10 and 5 turn a 20x20 rect into 40x30.
            originalHitRect.inset(-expandWidth, -expandHeight);
            return originalHitRect;
        }
    }

    static public String getString(Context context, String str, int strId) {
        // Prefers str; if it is empty, uses the resource, and id 0 gives null.
        return !StringUtils.hasData(str) ? (strId != 0? context.getString(strId) : null) : str;
    }

    static public String getString(int id) {
        return MiVipAppDelegate.getApp().getString(id);
    }


    static private WeakReference<ProgressDialog> sDialog = null;
    /**
     * Returns the previously stored dialog if it is still showing; otherwise a new dialog is
     * created, shown and returned. Only a weak reference keeps it here.
     */
    static public ProgressDialog showProgressDialog(Context context) {
        final ProgressDialog dialog = sDialog != null ? sDialog.get() : null;
        if (dialog == null || !dialog.isShowing()) {
            UiUtils.dismissDialogSafe(dialog);
            ProgressDialog localProgressDialog = new ProgressDialog(context);
            localProgressDialog.setMessage(context.getString(R.string.loading));
            sDialog = new WeakReference<ProgressDialog>(localProgressDialog);
            localProgressDialog.show();
            return localProgressDialog;
        }
        return dialog;
    }

    static public void dismissProgressDialog() {
        if (sDialog != null) {
            final ProgressDialog dlg = sDialog.get();
            if (dlg != null) {
                UiUtils.dismissDialogSafe(dlg);
            }
        }
    }
    static public int getColor(int id) {
        final Context context = MiVipAppDelegate.getApp();
        return context.getResources().getColor(id);
    }

    static public Drawable getDrawable(int id) {
        final Context context = MiVipAppDelegate.getApp();
        return context.getResources().getDrawable(id);
    }

    static public int getDimen(int id) {
        final Context context = MiVipAppDelegate.getApp();
        return context.getResources().getDimensionPixelSize(id);
    }
}
