/*
 * Loads images off the UI thread and applies them to views, plus assorted bitmap helpers. Each
 * set* method follows one path: a loader or resource lookup runs through
 * RunnableHelper.runInBackground, and the result goes to a private *InMainThread method that posts
 * to the UI thread. There an optional ConsistentConfirmCallback decides, at apply time, whether
 * the view should still receive the image. The other methods convert between drawables and
 * bitmaps, build themed icons, draw circular borders and corner overlays, pick level colors, read
 * account profile data and resolve drawable names to ids.
 */
package com.xiaomi.vip.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.tabs.BaseFragment;

import miui.accounts.ExtraAccountManager;
import miui.content.res.IconCustomizer;
import miui.graphics.BitmapFactory;

public class ImageUtils {
    private static final String TAG = "ImageUtils";
    
    /**
     * Checked on the UI thread just before a loaded image is applied, and false drops the image. A
     * null callback means the image is always applied.
     */
    public interface ConsistentConfirmCallback {
        boolean shouldSet(View view);
    }

    /**
     * Called on a background thread by the set* methods.
     */
    public interface DrawableLoader {
        Drawable load();
    }

    public interface BitmapLoader {
        Bitmap load();
    }

    /**
     * Code 2 has no case of its own, so like any unlisted value it yields FIT_CENTER.
     */
    public static ImageView.ScaleType convertScaleType(int scale) {
        switch (scale) {
        case 1:
            return ImageView.ScaleType.FIT_XY;
        case 3:
            return ImageView.ScaleType.CENTER;
        case 4:
            return ImageView.ScaleType.CENTER_CROP;
        case 5:
            return ImageView.ScaleType.CENTER_INSIDE;
        case 6:
            return ImageView.ScaleType.FIT_START;
        case 7:
            return ImageView.ScaleType.FIT_END;
        default:
            return ImageView.ScaleType.FIT_CENTER;
        }
    }

    public static void setBackground(View view, DrawableLoader drawableLoader) {
        setBackground(view, drawableLoader, null);
    }

    public static void setBackground(final View view, final DrawableLoader drawableLoader,
            final ConsistentConfirmCallback consistentConfirmCallback) {
        // The loader runs off the UI thread, and its result is passed on unchanged, so a null
        // drawable clears the background once the posted task runs.
        RunnableHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                final Drawable drawable = drawableLoader.load();

                setBackgroundInMainThread(view, drawable, consistentConfirmCallback);
            }
        });
    }

    public static void setBackground(View view, BitmapLoader bitmapLoader) {
        setBackground(view, bitmapLoader, null);
    }

    public static void setBackground(final View view, final BitmapLoader bitmapLoader,
            final ConsistentConfirmCallback consistentConfirmCallback) {
        RunnableHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The bitmap is wrapped in a BitmapDrawable later, on the UI thread, using the
                // view's resources.
                final Bitmap bitmap = bitmapLoader.load();

                setBackgroundInMainThread(view, bitmap, consistentConfirmCallback);
            }
        });
    }

    public static void setDrawable(ImageView view, DrawableLoader drawableLoader) {
        setDrawable(view, drawableLoader, null);
    }

    public static void setDrawable(final ImageView view, final DrawableLoader drawableLoader,
            final ConsistentConfirmCallback consistentConfirmCallback) {
        RunnableHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Only this loader-based drawable variant catches OutOfMemoryError. On OOM nothing
                // is posted and the view keeps its current image, while the other variants let
                // errors escape on the background thread.
                try {
                    Drawable drawable = drawableLoader.load();

                    setDrawableInMainThread(view, drawable, consistentConfirmCallback);
                } catch (OutOfMemoryError e) {
                    MvLog.warn(TAG, "load image failed, %s", e);
                }
            }
        });
    }

    public static void setDrawable(final ImageView view, final int drawable, final BaseActivity activity) {
        setDrawable(view, drawable, new ConsistentConfirmCallback() {
            @Override
            public boolean shouldSet(View view) {
                // A null activity always allows setting. Otherwise the check runs when the image
                // arrives, so the view of a destroyed activity is skipped.
                return activity == null || !activity.isActivityDestroyed();
            }
        });
    }

    public static void setDrawable(final ImageView view, final int drawable, final BaseFragment fragment) {
        setDrawable(view, drawable, new ConsistentConfirmCallback() {
            @Override
            public boolean shouldSet(View view) {
                return fragment == null || !fragment.isDestroyed();
            }
        });
    }

    public static void setDrawable(final ImageView view, final int drawable,
            final ConsistentConfirmCallback consistentConfirmCallback) {
        // Resource id 0 is never loaded. The call logs the thread stacks together with the
        // callback and returns without touching the view.
        if (drawable == 0) {
            MvLog.printThreadStacks("setDrawable" + consistentConfirmCallback);

            return;
        }

        setDrawable(view, new DrawableLoader() {
            @Override
            public Drawable load() {
                // Loads through the application's resources rather than the view's context.
                return MiVipAppDelegate.getApp().getResources().getDrawable(drawable);
            }
        }, consistentConfirmCallback);
    }

    public static void setBitmap(ImageView view, BitmapLoader bitmapLoader) {
        setBitmap(view, bitmapLoader, null);
    }

    public static void setBitmap(final ImageView view, final BitmapLoader bitmapLoader,
            final ConsistentConfirmCallback consistentConfirmCallback) {
        RunnableHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = bitmapLoader.load();

                setBitmapInMainThread(view, bitmap, consistentConfirmCallback);
            }
        });
    }

    public static Drawable generateIcon(Drawable roundIcon) {
        // Only BitmapDrawables are handled, and any other drawable yields null.
        if (roundIcon instanceof BitmapDrawable) {
            return generateIcon((((BitmapDrawable)roundIcon).getBitmap()));
        }

        return null;
    }

    public static Drawable generateIcon(Bitmap iconBmp) {
        if (iconBmp == null) {
            return null;
        }

        int width = IconCustomizer.getCustomizedIconWidth();
        int height = IconCustomizer.getCustomizedIconHeight();

        try {
            // A bitmap smaller than the customized icon size in either dimension is scaled to
            // exactly that size; larger ones pass unscaled.
            if ((iconBmp.getWidth() < width) || (iconBmp.getHeight() < height)) {
                iconBmp = BitmapFactory.scaleBitmap(iconBmp, width, height);
            }

            // Guards the result of scaling; a null falls through to the final return null, as do
            // OOM and any exception.
            if (iconBmp != null) {
                Drawable drawable = new BitmapDrawable(MiVipAppDelegate.getApp().getResources(), iconBmp);

                return IconCustomizer.generateIconStyleDrawable(drawable);
            }
        } catch (OutOfMemoryError e) {
            MvLog.error(TAG, "OOM happened on generateIcon, %s", e);
        } catch (Exception e) {
            MvLog.error(TAG, "exception happened on generateIcon, %s", e);
        }
        return null;
    }

    public static void setImageResource(ImageView view, final Context context, final int resId) {
        setImageResource(view, context, resId, null);
    }

    public static void setImageResource(final ImageView view, final Context context, final int resId,
            final ConsistentConfirmCallback consistentConfirmCallback) {
        RunnableHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                // getDrawable runs on the background thread, and any exception it throws is not
                // caught here.
                final Drawable drawable = context.getResources().getDrawable(resId);

                setDrawableInMainThread(view, drawable, consistentConfirmCallback);
            }
        });
    }

    public static void setBackground(View view, final Context context, final int resId) {
        setBackground(view, context, resId, null);
    }

    public static void setFullscreenBackground(final View view, final Context context, final int resId) {
        RunnableHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The screen size is passed as the requested width and height. No consistency
                // callback is used, so the background is applied even if the screen closed
                // meanwhile.
                final Point size = DeviceHelper.getScreenSize(context);
                final Bitmap bitmap = BitmapUtils.decodeResource(context, resId, size.x, size.y, null);
                setBackgroundInMainThread(view, bitmap, null);
            }
        });
    }

    public static void setBackground(final View view, final Context context, final int resId,
            final ConsistentConfirmCallback consistentConfirmCallback) {
        RunnableHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                final Drawable drawable = context.getResources().getDrawable(resId);

                setBackgroundInMainThread(view, drawable, consistentConfirmCallback);
            }
        });
    }

    private static void setBackgroundInMainThread(final View view, final Drawable drawable,
            final ConsistentConfirmCallback consistentConfirmCallback) {
        RunnableHelper.runInUIThread(new Runnable() {
            @Override
            @SuppressWarnings("deprecation")
            public void run() {
                // Runs on the UI thread, so the check reflects the view's state when the image is
                // ready, not when loading began.
                if (consistentConfirmCallback == null || consistentConfirmCallback.shouldSet(view)) {
                    view.setBackground(drawable);
                }
            }
        });
    }

    private static void setBackgroundInMainThread(final View view, final Bitmap bitmap,
            final ConsistentConfirmCallback consistentConfirmCallback) {
        RunnableHelper.runInUIThread(new Runnable() {
            @Override
            @SuppressWarnings("deprecation")
            public void run() {
                if (consistentConfirmCallback == null || consistentConfirmCallback.shouldSet(view)) {
                    // Without resources the background is left as is and only an error is logged.
                    if (view.getResources() != null) {
                        view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
                    } else {
                        MvLog.error(this, "No resources attached to view");
                    }
                }
            }
        });
    }

    private static void setDrawableInMainThread(final ImageView view, final Drawable drawable,
            final ConsistentConfirmCallback consistentConfirmCallback) {
        RunnableHelper.runInUIThread(new Runnable() {
            @Override
            public void run() {
                if (consistentConfirmCallback == null || consistentConfirmCallback.shouldSet(view)) {
                    view.setImageDrawable(drawable);
                }
            }
        });
    }

    private static void setBitmapInMainThread(final ImageView view, final Bitmap bitmap,
            final ConsistentConfirmCallback consistentConfirmCallback) {
        RunnableHelper.runInUIThread(new Runnable() {
            @Override
            public void run() {
                if (consistentConfirmCallback == null || consistentConfirmCallback.shouldSet(view)) {
                    view.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * A BitmapDrawable's own bitmap is returned as the same instance, so recycling it also affects
     * the drawable. Other drawables are rendered at their intrinsic size, or at 1x1 when either
     * intrinsic dimension is not positive.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        if ((drawable instanceof BitmapDrawable) && ((BitmapDrawable)drawable).getBitmap() != null) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        Bitmap bitmap;

        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // RGB_565 has no alpha channel, so transparent areas of the drawable do not stay
            // transparent in the result.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.RGB_565);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static BitmapDrawable bitmapToDrawable(Context context, Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Bitmap createPhotoWithBorder(Bitmap bitmap, int borderWidth, int borderColor) {
        bitmap = createPhoto(bitmap);
        // Borders the photo in place with an inner ring. Because drawing in place makes no new
        // bitmap, the recycle branch in drawBorderOnPhoto never fires from here.
        bitmap = drawBorderOnPhoto(bitmap, borderWidth, borderColor, true, false, true);

        return bitmap;
    }

    public static Bitmap createPhoto(Bitmap originBitmap) {
        return BitmapFactory.createPhoto(MiVipAppDelegate.getApp(), originBitmap);
    }

    /**
     * @param bitmap             The original bitmap
     * @param borderThickness    The border width
     * @param borderColor        the color of border
     * @param originCanBeRelease if true, the original bitmap is recycled when a new mutable copy was drawn
     * @param drawByExpand       If true, the border will be draw out of the original bitmap,
     *                           otherwise it is drawn inside the original bitmap
     * @param addInnerBorder     if true, a second circle is drawn around the content
     * @return The bitmap after the border painted
     */
    private static Bitmap drawBorderOnPhoto(Bitmap bitmap, int borderThickness, int borderColor,
                                            boolean originCanBeRelease, boolean drawByExpand, boolean addInnerBorder) {
        if (bitmap == null) {
            return null;
        }

        // In inside mode, a 100px bitmap with thickness 4 keeps outBorderSize at 100 and treats
        // the inner 92px as content. In expand mode the content stays 100px and the new bitmap is
        // 108px square.
        int originSize = drawByExpand ? bitmap.getWidth() : bitmap.getWidth() - borderThickness * 2;
        int outBorderSize = originSize + borderThickness * 2;
        // Drawing in place needs a mutable bitmap, since Canvas rejects immutable ones. Only the
        // width is read, so the bitmap is treated as square.
        Bitmap newBitmap = drawByExpand ? Bitmap.createBitmap(outBorderSize, outBorderSize, Bitmap.Config.RGB_565) : bitmap;

        Canvas canvas = new Canvas(newBitmap);
        if (drawByExpand) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderThickness);

        // The stroke is centered on the radius. For 100px and thickness 4 the radius is
        // (100-4)/2-1 = 47, so the stroke spans 45 to 49 from the center at 50.
        canvas.drawCircle(outBorderSize / 2, outBorderSize / 2, (outBorderSize - borderThickness) / 2 - 1, borderPaint);

        if (drawByExpand) {
            // Drawn after the outer ring and offset by the thickness, so the content sits inside
            // the ring.
            canvas.drawBitmap(bitmap, borderThickness, borderThickness, null);
        }

        if (addInnerBorder) {
            borderPaint.setStrokeWidth(borderThickness);
            borderPaint.setAntiAlias(true);
            // The radius is originSize/2 + thickness/2. For 92px content and thickness 4 that is
            // 48, a stroke from 46 to 50 hugging the content edge at 46.
            canvas.drawCircle(outBorderSize / 2, outBorderSize / 2,
                    originSize / 2 + borderThickness / 2, borderPaint);
        }

        if (originCanBeRelease) {
            // Recycles only when a new bitmap was made and the original is mutable.
            if (newBitmap != bitmap && bitmap.isMutable()) {
                bitmap.recycle();
            }
        }

        return newBitmap;
    }

    public static Bitmap drawAtRightBottom(Bitmap bg, int drawRes, float r) {
        Drawable drawable = MiVipAppDelegate.getApp().getResources().getDrawable(drawRes);

        Bitmap bitmap = drawableToBitmap(drawable);
        return drawAtRightBottom(bg, bitmap, r);
    }

    public static Bitmap drawAtRightBottom(Bitmap bg, Bitmap target, float r) {
        // An immutable background is copied first, so the returned bitmap may or may not be the
        // input. A mutable background is drawn on directly.
        if (!bg.isMutable()) {
            Bitmap bmp = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), bg.getConfig());
            Canvas canvas = new Canvas(bmp);
            canvas.drawBitmap(bg, 0, 0, null);
            bg = bmp;
        }

        Canvas canvas = new Canvas(bg);

        Matrix matrix = new Matrix();
        // The target is scaled to r times the background width, keeping its aspect ratio, and
        // anchored bottom-right. A 200x100 background with r 0.25 and a 40x40 target gives scale
        // 1.25 and a 50x50 overlay at (150, 50). Height is not capped, so a tall target can reach
        // above the top.
        float dw = bg.getWidth() * r;
        float scale = dw / target.getWidth();
        matrix.setScale(scale, scale);
        float dh = target.getHeight() * scale;

        float dx = bg.getWidth() - dw;
        float dy = bg.getHeight() - dh;
        matrix.postTranslate(dx, dy);

        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        canvas.drawBitmap(target, matrix, paint);

        return bg;
    }

    /**
     * Each color band covers five levels: level 12 gives (12-1)/5 = 2, so bg_color_2. Levels -3
     * through 5 all land in band 0 because integer division truncates toward zero, and levels of
     * 26 and above or -4 and below get bg_color_5.
     */
    public int getLevelColor(int level) {
        int idx = (level - 1) / 5;
        int color;
        switch(idx) {
            case 0:
                color = R.color.bg_color_0;
                break;
            case 1:
                color = R.color.bg_color_1;
                break;
            case 2:
                color = R.color.bg_color_2;
                break;
            case 3:
                color = R.color.bg_color_3;
                break;
            case 4:
                color = R.color.bg_color_4;
                break;
            case 5:
            default:
                color = R.color.bg_color_5;
                break;
        }

        return MiVipAppDelegate.getApp().getResources().getColor(color);
    }

    /**
     * User-data keys read from the account returned by ExtraAccountManager.
     */
    private static final String ACCOUNT_AVATAR_URL = "acc_avatar_url";
    private static final String ACCOUNT_USER_NAME = "acc_user_name";

    public static class UserProfileInfo {
        public String userName;
        public String url;
    }

    /**
     * Never returns null. Without an account or manager it returns an info with both fields null,
     * and a missing name or url only logs, so callers must check each field.
     */
    public static UserProfileInfo getUserProfileInfo(Context context) {
        Account account = ExtraAccountManager.getXiaomiAccount(context);
        if (account == null) {
            MvLog.info(TAG, "No account");
            return new UserProfileInfo();
        }

        AccountManager am = AccountManager.get(context);
        if (am == null) {
            MvLog.info(TAG, "No account manager");
            return new UserProfileInfo();
        }

        UserProfileInfo info = new UserProfileInfo();
        info.userName = am.getUserData(account, ACCOUNT_USER_NAME);
        info.url = am.getUserData(account, ACCOUNT_AVATAR_URL);

        if (ContainerUtil.isEmpty(info.userName)) {
            MvLog.info(TAG, "No user name");
        }

        if (ContainerUtil.isEmpty(info.url)) {
            MvLog.info(TAG, "No user url");
        }

        return info;
    }

    public static int getDrawableIdentifier(Context context, String name) {
        int id = 0;
        try {
            // getIdentifier gives 0 when no drawable has that name, so 0 means not found whether
            // or not an exception occurred, which matches the 0 guard in setDrawable(int).
            id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        } catch (Exception e) {
            MvLog.info(TAG, "getDrawableIdentifier failed, name = %s, %s", name, e);
        }
        return id;
    }
}
