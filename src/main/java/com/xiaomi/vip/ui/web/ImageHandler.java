package com.xiaomi.vip.ui.web;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.webkit.WebResourceResponse;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.utils.FileUtils;
import com.xiaomi.vip.utils.ImageUtils;
import com.xiaomi.vip.utils.PicassoWrapper;
import com.xiaomi.vip.utils.VipUtils;

import java.io.InputStream;
import java.lang.ref.SoftReference;

public class ImageHandler implements IUrlHandler {

    static final String FAVI_ICON = "favicon.ico";
    static final String DEFAULT_ICON_NAME = "default_icon_task";

    /**
     * Soft reference, so the default icon can be reclaimed under memory pressure and reloaded on
     * next use.
     */
    static SoftReference<Drawable> sDefaultIcon = null;

    @Override
    public boolean canHandle(String url) {
        return url.startsWith("appicon://") || url.startsWith("resicon://") || url.endsWith(FAVI_ICON);
    }

    @Override
    public WebResourceResponse getResponse(String url) {
        return new WebResourceResponse("image/*", "binary", new VipInputStream(url, this));
    }

    @Override
    public InputStream process(String url) {
        //favicon requests get no data
        InputStream stream;
        if (url.endsWith(FAVI_ICON)) {
            stream = null;
        } else {
            Context ctx = MiVipAppDelegate.getApp();
            Drawable icon = null;
            String name = null;
            if (url.startsWith("appicon://")) {
                name = url.substring("appicon://".length());
                icon = VipUtils.getApplicationIcon(ctx, name);
                if (icon == null) {
                    name = DEFAULT_ICON_NAME;
                    icon = getDefaultIcon(ctx);
                }
            } else if (url.startsWith("resicon://")) {
                name = url.substring("resicon://".length());
                icon = getResIcon(ctx, name);
            }

            if (icon != null && name != null) {
                stream = getAppIconInputStream(icon);
            } else {
                // fall back to the bitmap already held in the Picasso cache
                stream = FileUtils.convertBitmapToInputStream(PicassoWrapper.peekCache(url));
            }
        }

        return stream;
    }

    private static Drawable getResIcon(Context ctx, String name) {
        Resources res = ctx.getResources();
        // getIdentifier returns 0 when no drawable of that name exists, which maps to null here.
        int resId = res.getIdentifier(name, "drawable", ctx.getPackageName());
        if (resId == 0) {
            return null;
        }
        return res.getDrawable(resId);
    }

    private static Drawable getDefaultIcon(Context ctx) {
        // Reloads when the icon was never loaded or when the soft reference has been cleared.
        if (sDefaultIcon == null || sDefaultIcon.get() == null) {
            Drawable icon = ctx.getResources().getDrawable(R.drawable.icon_task);
            sDefaultIcon = new SoftReference<>(icon);
        }
        return sDefaultIcon.get();
    }

    private static InputStream getAppIconInputStream(Drawable icon) {
        InputStream stream = null;
        // A null drawable yields a null stream.
        if (icon != null) {
            Bitmap bmp = ImageUtils.drawableToBitmap(icon);
            stream = FileUtils.convertBitmapToInputStream(bmp);
        }

        return stream;
    }

}
