package com.xiaomi.vip.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xiaomi.vip.R;
import com.xiaomi.vip.model.webcache.WebCacheManager;
import com.xiaomi.vip.utils.FileUtils;
import com.xiaomi.vip.utils.ImageUtils;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.PicassoWrapper;
import com.xiaomi.vip.utils.VipUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

import miui.util.IOUtils;

public class WebClient extends WebViewClient {
    private static SoftReference<Drawable> sDefaultIcon = null;
    private VipJsBridge mJsBridge;

    public WebClient(VipJsBridge jsBridge) {
        mJsBridge = jsBridge;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        MvLog.debug("WebClient", "WebClient.shouldInterceptRequest, url = %s", url);
        // Any exception from interception or the cache is logged and default handling is used.
        try {
            WebResourceResponse resourceResponse = interceptRequest(view, url);
            if (resourceResponse != null) {
                return resourceResponse;
            }
            // favicon.ico never reaches the cache lookup, since interceptRequest already returns a
            // response for it.
            if (!url.endsWith("favicon.ico")) {
                String mimeType = WebCacheManager.checkUrlType(url);
                if(!TextUtils.isEmpty(mimeType)) {
                    return WebCacheManager.getResource(view, url, mimeType);
                }
            }
        } catch (Exception e) {
            // fall back to the default handling below
            MvLog.error("WebClient", "interceptRequest failed, url = %s, %s", url, e);
        }
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * vip call:
     *  * xiaomi_vip://xiaomi_vip_call/call method with params <br>
     *  *  xiaomi_vip://xiaomi_vip_call/call_back_function_name method with params <br>
     * icon:
     * local application: appicon://com.miui.weather2/<br>
     * respurce icon: resicon://ic_task_quest_checked<br>
     */
    private WebResourceResponse interceptRequest(WebView view, String url) {
        final Context ctx = view.getContext();
        // only the bridge's own scheme calls it; the same path on a web host does not
        int vipCallStart = url.startsWith("xiaomi_vip://") ? url.indexOf("/xiaomi_vip_call/") : -1;
        // The url starts with the scheme, so any match lies past index 0 and > 0 means the call
        // path was found.
        if (vipCallStart > 0) {
            return new WebResourceResponse("text/plain", "utf-8", new VipInputStream(ctx, url));
        } else if (url.startsWith("appicon://") || url.startsWith("resicon://") ||
                url.endsWith("favicon.ico")) {
            return new WebResourceResponse("image/*", "binary", new VipInputStream(ctx, url));
        }
        return null;
    }

    private static Drawable getResIcon(Context ctx, String resName) {
        Resources res = ctx.getResources();
        // Looks the drawable up by name in this package; an unknown name gives 0 and so null.
        int resId = res.getIdentifier(resName, "drawable", ctx.getPackageName());
        if (resId == 0) {
            return null;
        }
        return res.getDrawable(resId);
    }

    private static Drawable getDefaultIcon(Context ctx) {
        // Reloads the default task icon when it was never loaded or has been reclaimed.
        if (sDefaultIcon == null || sDefaultIcon.get() == null) {
            Drawable drawable = ctx.getResources().getDrawable(R.drawable.default_icon_task);
            sDefaultIcon = new SoftReference<Drawable>(drawable);
        }
        return sDefaultIcon.get();
    }

    private static InputStream getAppIconInputStream(Drawable drawable) {
        InputStream in = null;
        // A null drawable gives a null stream, which VipInputStream reads as an empty body.
        if (drawable != null) {
            Bitmap bitmap = ImageUtils.drawableToBitmap(drawable);
            in = FileUtils.convertBitmapToInputStream(bitmap);
        }
        return in;
    }

    /**
     * Does all work on the first read: openIconInputStream fills mIn once and later reads reuse
     * it.
     */
    class VipInputStream extends InputStream {
        Context mCtx;
        String mUrl;
        InputStream mIn;

        VipInputStream(Context ctx, String url) {
            mCtx = ctx;
            mUrl = url;
        }

        void openIconInputStream() {
            if (mIn == null) {
                int vipCallStart = mUrl.indexOf("/xiaomi_vip_call/");
                if (vipCallStart > 0) {
                    // Text after the call marker goes to the bridge, and its result string becomes
                    // the body, encoded with the platform default charset.
                    String result = mJsBridge.handleVipCallRequest(mUrl.substring(vipCallStart +
                            "/xiaomi_vip_call/".length()));
                    mIn = new ByteArrayInputStream(result.getBytes());
                } else {
                    Drawable drawable = null;
                    String resName = null;
                    if (mUrl.startsWith("appicon://")) {
                        resName = mUrl.substring("appicon://".length());
                        drawable = VipUtils.getApplicationIcon(mCtx, resName);
                        // An app icon that cannot be found is replaced by the default task icon.
                        if (drawable == null) {
                            resName = "default_icon_task";
                            drawable = getDefaultIcon(mCtx);
                        }
                    } else if (mUrl.startsWith("resicon://")) {
                        resName = mUrl.substring("resicon://".length());
                        drawable = getResIcon(mCtx, resName);
                    }
                    // Anything not resolved to a drawable, including favicons and unknown resicon
                    // names, is served from PicassoWrapper.peekCache for the full URL.
                    if (drawable == null || resName == null) {
                        // may url.endsWith("favicon.ico")
                        mIn = FileUtils.convertBitmapToInputStream(PicassoWrapper.peekCache(mUrl));
                    } else {
                        mIn = getAppIconInputStream(drawable);
                    }
                }
            }
        }

        @Override
        public int read() throws IOException {
            openIconInputStream();
            // A null mIn reads as end of stream, so an unresolved icon yields an empty response.
            return mIn != null ? mIn.read() : -1;
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            openIconInputStream();
            return mIn != null ? mIn.read(buffer, byteOffset, byteCount) : -1;
        }

        @Override
        public void close() throws IOException {
            super.close();
            // Closes the inner stream if one was opened.
            IOUtils.closeQuietly(mIn);
        }
    }
}
