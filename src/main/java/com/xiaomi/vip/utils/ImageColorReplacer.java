/*
 * Recolors bitmaps pixel by pixel. A drawable resource is decoded first, and nine-patches are
 * rendered to a chosen size. Every pixel of a 32-bit bitmap is then passed through a
 * ReplacePixelCallback and the results are written back. The public entry points differ only in
 * how they build that callback: from one source/target pair with two alpha flags, or from a color
 * map. All of them end in the callback-driven replaceColor that walks the pixels.
 */
package com.xiaomi.vip.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;
import android.util.SparseIntArray;

public class ImageColorReplacer {
    private static final String TAG = "ImageColorReplacer";

    private static final Rect DUMMY_PADDING = new Rect();
    /**
     * Used whenever null options are passed. Its target size is zero and both flags are false, so
     * nine-patches keep their decoded size, matching compares RGB only, and the target color's own
     * alpha is written.
     */
    private static final ReplaceOptions DUMMY_OPTIONS = new ReplaceOptions();

    /**
     * The target size only affects nine-patch resources, and a non-positive value means unset. The
     * two flags choose which of the four single-color matchers is used.
     */
    public static class ReplaceOptions {
        public int targetWidth;
        public int targetHeight;
        // 替换颜色时是否比较原颜色的透明通道
        // 保留原颜色的透明通道
        public boolean compareSourceAlpha;
        public boolean keepSourceColorAlpha;
    }

    public static Bitmap replace(Context context, int drawableId, int sourceColor, int targetColor, ReplaceOptions options) {
        Bitmap bitmap = getAsBitmap(context, drawableId, options);
        options = getValidReplaceOptions(options);
        return replaceColor(bitmap, sourceColor, targetColor,
                options.compareSourceAlpha, options.keepSourceColorAlpha);
    }

    public static Bitmap replaceColor(Context context, int drawableId, SparseIntArray colors, ReplaceOptions options) {
        Bitmap bitmap = getAsBitmap(context, drawableId, options);
        options = getValidReplaceOptions(options);
        return replaceColor(bitmap, colors, options.keepSourceColorAlpha);
    }

    public static Bitmap replaceColor(Bitmap bitmap, final int sourceColor, final int targetColor,
                                      final boolean compareSourceAlpha, final boolean keepSourceColorAlpha) {
        // Matches on exact ARGB equality and writes the target as is. For example, source
        // 0x80FF0000 does not match pixel 0xFFFF0000.
        if (compareSourceAlpha && !keepSourceColorAlpha) {
            return replaceColor(bitmap, new ReplacePixelCallback() {
                @Override
                public int replacePixel(int pixel, Bitmap bitmap, int x, int y) {
                    return pixel == sourceColor ? targetColor : pixel;
                }
            });
        } else if (compareSourceAlpha) {
            // Matches on exact ARGB, so the alpha kept from the pixel always equals sourceColor's
            // alpha here.
            return replaceColor(bitmap, new ReplacePixelCallback() {
                @Override
                public int replacePixel(int pixel, Bitmap bitmap, int x, int y) {
                    return pixel == sourceColor
                            ? setAlpha(Color.alpha(pixel), targetColor) : pixel;
                }
            });
        } else if (!keepSourceColorAlpha) {
            // ignore alpha
            return replaceColor(bitmap, new ReplacePixelCallback() {
                // Matching ignores alpha, so 0x40FF0000 matches source 0xFFFF0000 and becomes
                // targetColor with targetColor's alpha, losing the pixel's transparency.
                @Override
                public int replacePixel(int pixel, Bitmap bitmap, int x, int y) {
                    return Color.red(pixel) == Color.red(sourceColor)
                            && Color.green(pixel) == Color.green(sourceColor)
                            && Color.blue(pixel) == Color.blue(sourceColor)
                            ? targetColor : pixel;
                }
            });
        } else {
            // ignore alpha
            return replaceColor(bitmap, new ReplacePixelCallback() {
                // Matching ignores alpha but the pixel's alpha is kept: the 0x40FF0000 pixel above
                // becomes targetColor's RGB with alpha 0x40.
                @Override
                public int replacePixel(int pixel, Bitmap bitmap, int x, int y) {
                    return Color.red(pixel) == Color.red(sourceColor)
                            && Color.green(pixel) == Color.green(sourceColor)
                            && Color.blue(pixel) == Color.blue(sourceColor) ?
                            setAlpha(Color.alpha(pixel), targetColor) : pixel;
                }
            });
        }
    }

    public static Bitmap replaceColor(Bitmap bitmap, final SparseIntArray colors, final boolean keepSourceColorAlpha) {
        // An empty map returns the input untouched, with no config or size checks and no copy.
        if (colors.size() != 0) {
            bitmap = replaceColor(bitmap, new ReplacePixelCallback() {
                @Override
                public int replacePixel(int pixel, Bitmap bitmap, int x, int y) {
                    // Keys are full ARGB values, so a pixel must match a key exactly, alpha
                    // included. Unmapped pixels fall back to themselves.
                    int target = colors.get(pixel, pixel);
                    if (target != pixel && keepSourceColorAlpha) {
                        target = setAlpha(Color.alpha(pixel), target);
                    }
                    return target;
                }
            });
        }

        return bitmap;
    }

    /**
     * Puts alpha in the top byte and keeps the low 24 RGB bits. For example, alpha 0x80 with
     * 0xFF112233 gives 0x80112233. Only the low 8 bits of alpha survive the shift.
     */
    public static int setAlpha(int alpha, int color) {
        return (alpha << 24) | (0xffffff & color);
    }

    /**
     * Returns null for null input. Non-ARGB_8888 configs and zero width or height return the same
     * bitmap unchanged.
     */
    public static Bitmap replaceColor(Bitmap bitmap, ReplacePixelCallback callback) {
        if (bitmap == null) {
            return null;
        }

        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            Log.e(TAG, "Non-32bit depth bitmap not processed");
            return bitmap;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width == 0 || height == 0) {
            return bitmap;
        }

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0, n = pixels.length; i < n; ++i) {
            // Turns the index into coordinates: with width 5, index 7 is row 1, column 2. The
            // callback sees the bitmap before anything is written back, because setPixels runs
            // after the loop.
            int row = i / width, col = i % width;
            pixels[i] = callback.replacePixel(pixels[i], bitmap, col, row);
        }

        // A mutable input is changed in place, so holders of it see the new colors. An immutable
        // input is left as is, and a fresh ARGB_8888 copy is returned.
        if (bitmap.isMutable()) {
            // 直接修改原图，不需要创建新图
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }
    }

    public interface ReplacePixelCallback {
        int replacePixel(int origin, Bitmap bitmap, int x, int y);
    }

    /**
     * A plain image is returned at its decoded size. A null or empty decode result is returned
     * without entering the nine-patch path.
     */
    private static Bitmap getAsBitmap(Context context, int drawableId, ReplaceOptions options) {
        options = getValidReplaceOptions(options);

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return bitmap;
        }

        byte[] chunk = bitmap.getNinePatchChunk();
        if (chunk != null) {
            // 九宫图, 生成shape
            NinePatchDrawable npDrawable = new NinePatchDrawable(context.getResources(), bitmap, chunk, DUMMY_PADDING, null);

            int width, height;
            // When only one dimension is set, the other follows the aspect ratio. A 40x20 image
            // with targetWidth 100 gets height 20*100/40 = 50, and Math.max keeps integer division
            // from giving 0.
            if (options.targetWidth > 0 && options.targetHeight > 0) {
                width = options.targetWidth;
                height = options.targetHeight;
            } else if (options.targetWidth > 0) {
                width = options.targetWidth;
                height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
            } else if (options.targetHeight > 0) {
                height = options.targetHeight;
                width = Math.max(1, bitmap.getWidth() * height / bitmap.getHeight());
            } else {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
            npDrawable.setBounds(0, 0, width, height);

            // The rendered bitmap is ARGB_8888 and mutable, so the later pixel pass rewrites it in
            // place.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            npDrawable.draw(canvas);
        }

        return bitmap;
    }

    private static ReplaceOptions getValidReplaceOptions(ReplaceOptions options) {
        return options == null ? DUMMY_OPTIONS : options;
    }
}
