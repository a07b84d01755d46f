/*
 * Decodes bitmaps from resources, files, streams and assets, optionally downsampled, and offers
 * grayscale and recolor helpers. When width or height is positive, each decoder first runs a
 * bounds-only pass to read the image size, then picks the larger per-axis ratio as inSampleSize
 * for the real decode. Otherwise it decodes at full pixel size with inScaled off. Decode failures
 * are logged and return null, and the error is stored in an optional DecodeResultDetail.
 */
package com.xiaomi.vip.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

import miui.util.IOUtils;

/**
 * BitmapUtils is for Bitmap decoding without occupying too much memory.
 */
public class BitmapUtils {

    /**
     * Out parameter for callers: it receives the caught error, and stays untouched on success.
     */
    public static class DecodeResultDetail {
        public Throwable throwable; // error caught while decoding
    }

    /**
     * Decodes a resource, sampled down to the given size when width or height is positive.
     *
     * @param context
     *            context
     * @param resId
     *            resource ID
     * @param width
     *            the width of the thumbnail
     * @param height
     *            the height of the thumbnail
     * @return the decoded bitmap from resource
     */
    public static Bitmap decodeResource(Context context, int resId, int width, int height,
            DecodeResultDetail detail) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Example: a 1000x600 resource with target 300x0 gives width ratio 3 and height ratio 0 (a
        // zero target yields 0), so the sample size is 3.
        if (shouldScale(width, height)) {
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), resId, opts);

            int widthSampleSize = divCeiling(opts.outWidth, width);
            int heightSampleSize = divCeiling(opts.outHeight, height);
            int sampleSize = Math.max(widthSampleSize, heightSampleSize);

            int dpi = getScreenDensity(context);
            MvLog.info(BitmapUtils.class, "Sample size %s %s %s, screen density %s",
                    widthSampleSize, heightSampleSize, sampleSize, dpi);
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sampleSize;
            // Setting inDensity equal to inTargetDensity keeps BitmapFactory from rescaling for
            // density on top of the sampling.
            opts.inDensity = dpi;
            opts.inScreenDensity = dpi;
            opts.inTargetDensity = dpi;
        } else {
            // Without a target size, the image is decoded at its stored pixel size with no density
            // scaling.
            opts.inScaled = false;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, opts);
            if (bitmap == null) {
                MvLog.info(BitmapUtils.class, "Null bitmap got for %s", resId);
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            MvLog.error(BitmapUtils.class, "Failed to decode resource %s", resId);
            if (detail != null) {
                detail.throwable = e;
            }
            return null;
        }
    }

    /**
     * Despite the name, this rounds to the nearest integer. Example: 1000/300 is 3.33, plus 0.5
     * gives 3; 1000/400 is 2.5, plus 0.5 gives 3. A zero operand gives 0.
     */
    private static int divCeiling(int numerator, int denominator) {
        if (numerator == 0 || denominator == 0) {
            return 0; // avoid divide by zero
        }
        return (int) ((float) numerator / denominator + 0.5f);
    }

    /**
     * Only a bounds pass is run; a missing or undecodable file leaves outWidth and outHeight
     * non-positive, which gives false.
     */
    public static boolean isBitmap(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        return opts.outWidth > 0 && opts.outHeight > 0;
    }

    public static Bitmap decodeFile(String path, int width, int height) {
        return decodeFile(path, width, height, null);
    }

    public static Bitmap decodeFile(String path, int width, int height, DecodeResultDetail detail) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (shouldScale(width, height)) {
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            // Unlike decodeResource, this floors the ratio. Example: 1000x600 with target 300x300
            // gives 3 and 2, so the sample size is 3; BitmapFactory treats 0 or 1 as no sampling.
            int widthSampleSize = width <= 0 ? 0 : opts.outWidth / width;
            int heightSampleSize = height <= 0 ? 0 : opts.outHeight / height;
            int sampleSize = Math.max(widthSampleSize, heightSampleSize);
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sampleSize;
        } else {
            opts.inScaled = false;
        }
        try {
            return BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            MvLog.error(BitmapUtils.class, "Failed to decode file %s", path);
            if (detail != null) {
                detail.throwable = e;
            }
            return null;
        }
    }

    private static boolean shouldScale(int width, int height) {
        return width > 0 || height > 0;
    }

    public static Bitmap decodeStream(InputStream is, int width, int height, DecodeResultDetail detail) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (shouldScale(width, height)) {
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, opts);
            int widthSampleSize = width <= 0 ? 0 : opts.outWidth / width;
            int heightSampleSize = height <= 0 ? 0 : opts.outHeight / height;
            int sampleSize = Math.max(widthSampleSize, heightSampleSize);
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sampleSize;
        } else {
            opts.inScaled = false;
        }
        try {
            // The bounds pass has consumed the stream, so it is rewound before the real decode;
            // reset runs even when no bounds pass happened. A stream that cannot reset throws
            // here, which the catch turns into a null result.
            is.reset();
            return BitmapFactory.decodeStream(is, null, opts);
        } catch (Exception e) {
            MvLog.error(BitmapUtils.class, "Failed to decode input stream");
            if (detail != null) {
                detail.throwable = e;
            }
            return null;
        }
    }

    public static Bitmap decodeOriginal(InputStream inputStream, DecodeResultDetail detail) {
        // Width and height of 0 skip sampling, so the stream is decoded at full size.
        return decodeStream(inputStream, 0, 0, detail);
    }

    public static int getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * An IOException from opening the asset is logged and gives null; the stream is closed in
     * finally in every case.
     */
    public static Bitmap decodeAsset(Context context, String path, int maxWidth, int maxHeight) {
        AssetManager mgr = context.getAssets();
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            MvLog.debug(BitmapUtils.class, "open asset %s", path);
            is = mgr.open(path);
            MvLog.debug(BitmapUtils.class, "decode asset stream %s", path);
            bitmap = BitmapUtils.decodeStream(is, maxWidth, maxHeight, null);
        } catch (IOException e) {
            MvLog.error(BitmapUtils.class, "Failed to load file %s from asset for %s", path, e);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return bitmap;
    }

    public static Drawable convertToGrayscale(Drawable drawable) {
        // Modifies the given drawable itself and returns the same object.
        drawable.setColorFilter(getGrayColorFilter());
        return drawable;
    }

    public static ColorMatrixColorFilter getGrayColorFilter() {
        // Color matrix, set saturation to 0
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        return new ColorMatrixColorFilter(matrix);
    }

    /**
     * Returns a new ARGB_8888 bitmap, leaving the input unchanged. Every pixel that is not exactly
     * 0 (Color.TRANSPARENT), including partly transparent ones, is replaced by color, so the shape
     * is kept but the original alpha values are lost.
     */
    public static Bitmap changeForegroundColor(Bitmap bitmap, int color) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight() ];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
                bitmap.getHeight());

        for(int i = 0; i < pixels.length; i++) {
            if(pixels[i] != Color.TRANSPARENT) {
                pixels[i] = color;
            }
        }
        bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return bitmap;
    }
}
