/*
 * Paints text onto square solid-colour bitmaps and can clip the result to a circle. A caller can
 * draw one centred label with renderText. It can also draw three labels: two side by side on a top
 * row above the centre line and one below it. For three labels, a TextSizeCalculator shrinks a
 * shared base size in 10% steps until every label fits the width, the padding and, for circular
 * output, the inscribed circle. The calculator returns one TextLayoutResult per label, keyed by
 * that label's RenderTextInputInfo, and drawText paints each label at its computed size and
 * baseline. The background is created first, the text drawn next and the circular clip applied
 * last, so the text is clipped along with the background.
 */
package com.xiaomi.vip.ui.animations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;

import java.util.Map;

public class BitmapRender {

    /**
     * One label's text and colour, plus a size ratio that sets its size relative to another label
     * rather than as an absolute pixel size.
     */
    public static class RenderTextInputInfo {
        public String text;
        public int textColor;
        public float textSizeRatio;

        /**
         * The layout calculators call this before each measureText, so the fit checks measure
         * widths in the bold default typeface.
         */
        public void setFontInfoTo(Paint paint) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
        }

        /**
         * Scales refTextSize by this ratio over ref's ratio; e.g. ratio 1.5 against a reference
         * ratio of 1.0 at size 20 gives 30. A reference ratio below 1e-6, including zero and
         * negatives, throws instead of dividing.
         */
        public float getTextSize(RenderTextInputInfo ref, float refTextSize) {
            if (ref.textSizeRatio < 1e-6) {
                throw new RuntimeException("Too small text size ratio : " + ref.textSizeRatio);
            }
            return this.textSizeRatio / ref.textSizeRatio * refTextSize;
        }
    }

    /**
     * Builds a size by size bitmap of bgColor, centres one label on it and, if clipCircle is set,
     * cuts the result to a circle.
     */
    public static Bitmap renderPureBgColorAndText(int size, int bgColor, RenderTextInputInfo textInfo, int padding, boolean clipCircle) {
        Bitmap whiteBallBg = createBmpWithBg(size, bgColor);
        renderText(whiteBallBg, textInfo, padding);
        if (clipCircle) whiteBallBg = makeCircular(whiteBallBg);
        return whiteBallBg;
    }

    /**
     * Bitmap.createBitmap with a size and config returns a mutable bitmap, so renderText draws
     * onto it in place rather than copying it.
     */
    private static Bitmap createBmpWithBg(int size, int color) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(color);
        return bmp;
    }

    /**
     * Returns a new bitmap and only reads the input. Pixels outside the circle keep the new
     * bitmap's initial transparent value, so the corners become see-through.
     */
    public static Bitmap makeCircular(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        //draw a circle
        android.graphics.Path path = new android.graphics.Path();
        // The radius is half the shorter side, so a non-square input is cut to the circle that
        // fits its short side; e.g. 100 by 80 gives radius 40 centred at (49.5, 39.5).
        path.addCircle((w - 1.0f) / 2, (h - 1.0f) / 2, Math.min(w, h) / 2.0f, android.graphics.Path.Direction.CCW);
        //clip the canvas
        canvas.clipPath(path);
        //draw bitmap onto the canvas
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // dst has the same size as src, so the image is copied without scaling and only the clip
        // changes it.
        Rect dst = new Rect(0, 0, w, h);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmap, src, dst, paint);

        return resultBitmap;
    }

    /**
     * Draws one label centred horizontally, at a size that leaves more than minPadding on each
     * side. Returns the input unchanged if the text is null or empty. Otherwise it draws in place
     * on a mutable bitmap, or onto a mutable copy that it returns.
     */
    public static Bitmap renderText(Bitmap bitmap, RenderTextInputInfo info, int minPadding) {
        String text = info.text;
        int color = info.textColor;
        if (TextUtils.isEmpty(text)) return bitmap;

        Bitmap result;
        Canvas canvas;
        Paint paint = new Paint();
        paint.setColor(color);
        info.setFontInfoTo(paint);

        // An immutable bitmap can't back a Canvas, so its pixels are first copied into a new
        // mutable bitmap of the same size and config.
        if (bitmap.isMutable()) {
            result = bitmap;
            canvas = new Canvas(result);
        } else {
            result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            canvas = new Canvas(result);
            canvas.drawBitmap(bitmap, 0f, 0f, null);
        }
        // The starting size comes from the text_size_8 dimension resource, converted to pixels for
        // the current display.
        float textSize = MiVipAppDelegate.getApp().getResources().getDimension(R.dimen.text_size_8);
        float textWidth;
        // Each pass shrinks the size by 10% until the text width plus both paddings is strictly
        // below the bitmap width. E.g. on a 48 pixel bitmap with padding 5, text 40 wide gives 50,
        // which is not below 48; at 90% size it is about 36 wide, and 46 fits.
        while (true) {
            paint.setTextSize(textSize);
            textWidth = paint.measureText(text);
            if (textWidth + minPadding * 2 < bitmap.getWidth()) break;
            textSize *= 0.9;
        }

        // Centres the text horizontally. y is the baseline, placed half the text size below the
        // middle so the glyphs sit roughly on the centre line; getHeight() / 2 is integer
        // division, so a height of 101 gives 50.
        float x = (bitmap.getWidth() - textWidth) / 2;
        float y = bitmap.getHeight() / 2 + textSize / 2;
        canvas.drawText(text, x, y, paint);
        return result;
    }

    /**
     * Same steps as renderPureBgColorAndText, but lays out three labels using the wholly centred
     * layout.
     */
    public static Bitmap renderPureColorBgAndText(int size, int bgColor, RenderTextInputInfo leftTopInfo, RenderTextInputInfo rightTopInfo, RenderTextInputInfo bottomInfo, int minPadding, boolean clipCircle) {
        Bitmap bg = createBmpWithBg(size, bgColor);
        bg = renderText(bg, leftTopInfo, rightTopInfo, bottomInfo, minPadding);
        if(clipCircle) bg = makeCircular(bg);
        return bg;
    }

    /**
     * Uses the layout in which the two top labels are centred together as one block.
     */
    public static Bitmap renderText(Bitmap bitmap, RenderTextInputInfo leftTopInfo, RenderTextInputInfo rightTopInfo, RenderTextInputInfo bottomInfo, int minPadding) {
        return renderText(bitmap, leftTopInfo, rightTopInfo, bottomInfo, minPadding, createTextSizeCalculator(TextLayoutParam.WHOLLY_CENTERED));
    }

    private enum TextLayoutParam {
        WHOLLY_CENTERED,
        CENTER_DIVIDED
    }

    /**
     * Any value other than WHOLLY_CENTERED, including CENTER_DIVIDED, yields the centre-divided
     * calculator.
     */
    private static TextSizeCalculator createTextSizeCalculator(TextLayoutParam type) {
        AbsTextSizeCalculator result;
        switch (type) {
            case WHOLLY_CENTERED:
                result = new WhollyCenteredTextSizeCalculator();
                break;
            case CENTER_DIVIDED:
            default:
                result = new CenterDividedTextSizeCalculator();
                break;
        }
        return result;
    }

    /**
     * Copies the bitmap if it is immutable and asks the calculator for a size and position for
     * each label. It then draws the labels in the order left-top, right-top, bottom. The
     * calculator reads the original bitmap, which has the same dimensions as the copy.
     */
    public static Bitmap renderText(final Bitmap bitmapParam, RenderTextInputInfo leftTopInfo, RenderTextInputInfo rightTopInfo, RenderTextInputInfo bottomInfo, int minPadding, TextSizeCalculator textSizeCalculator) {
        Bitmap result;
        Canvas canvas;

        if (bitmapParam.isMutable()) {
            result = bitmapParam;
            canvas = new Canvas(bitmapParam);
        } else {
            result = Bitmap.createBitmap(bitmapParam.getWidth(), bitmapParam.getHeight(), bitmapParam.getConfig());
            canvas = new Canvas(result);
            canvas.drawBitmap(bitmapParam, 0f, 0f, null);
        }

        // The map is keyed by the info objects. RenderTextInputInfo doesn't override equals, so
        // keys match by identity, and passing one instance for two positions leaves a single entry
        // holding the last layout put.
        Map<RenderTextInputInfo, TextLayoutResult> textSizeMap = textSizeCalculator.getTextSize(bitmapParam, leftTopInfo, rightTopInfo, bottomInfo, minPadding);
        Paint paint = new Paint();
        drawText(leftTopInfo, canvas, textSizeMap, paint);
        drawText(rightTopInfo, canvas, textSizeMap, paint);
        drawText(bottomInfo, canvas, textSizeMap, paint);
        return result;
    }

    /**
     * One Paint is shared by all three labels, so the size and colour are reset here before each
     * draw; offsetX is the text's left edge and offsetY its baseline.
     */
    private static void drawText(RenderTextInputInfo leftTopInfo, Canvas canvas, Map<RenderTextInputInfo, TextLayoutResult> textSizeMap, Paint paint) {
        TextLayoutResult leftTopTextLayoutResult = textSizeMap.get(leftTopInfo);
        paint.setTextSize(leftTopTextLayoutResult.textSize);
        paint.setColor(leftTopInfo.textColor);
        canvas.drawText(leftTopInfo.text, leftTopTextLayoutResult.offsetX, leftTopTextLayoutResult.offsetY, paint);
    }


    /**
     * Given the bitmap and three labels, returns one TextLayoutResult for each label, keyed by its
     * info object.
     */
    private interface TextSizeCalculator {

        // Map<RenderTextInputInfo, TextLayoutResult> textSize, offsetX, offsetY
        Map<RenderTextInputInfo, TextLayoutResult> getTextSize(Bitmap bitmapParam, RenderTextInputInfo leftTopInfo, RenderTextInputInfo rightTopInfo, RenderTextInputInfo bottomInfo, int minPadding);
    }

    /**
     * Text size in pixels, the x of the text's left edge and the y of its baseline, as passed to
     * Canvas.drawText.
     */
    private static class TextLayoutResult {
        float textSize;
        float offsetX;
        float offsetY;
    }

    /**
     * Holds the settings and geometry checks shared by the calculators. Its own getTextSize
     * throws, so only the subclasses produce layouts. SHRINK is the factor applied to the base
     * size after each failed fit.
     */
    private static class AbsTextSizeCalculator implements TextSizeCalculator {
        public static final float SHRINK = 0.9f;
        /**
         * centerAligned lines up the vertical middles of the two top labels when their sizes
         * differ; circularBitmap adds the inscribed-circle corner checks.
         */
        protected final boolean centerAligned;
        protected final boolean circularBitmap;
        /**
         * Set at the start of each subclass getTextSize call and read only for spacing during that
         * call.
         */
        protected IntervalGetter intervalGetter = null;
        /**
         * Margin in pixels subtracted from the circle radius in outofCircleBound, keeping text
         * corners away from the circle's edge.
         */
        protected static final int RADIUS_PADDING = 10;

        AbsTextSizeCalculator(boolean alignCenter, boolean circularBitmap) {
            this.centerAligned = alignCenter;
            this.circularBitmap = circularBitmap;
        }

        AbsTextSizeCalculator() {
            this(true, true);
        }

        @Override
        public Map<RenderTextInputInfo, TextLayoutResult> getTextSize(Bitmap bitmapParam, RenderTextInputInfo leftTopInfo, RenderTextInputInfo rightTopInfo, RenderTextInputInfo bottomInfo, int minPadding) {
            throw new RuntimeException("Not implemented " + this);
        }


        /**
         * Tests whether the point (x, y), measured from the centre, lies on or outside a circle of
         * radius rayLen minus RADIUS_PADDING. Coordinates round up and the radius rounds down, so
         * borderline points count as out. E.g. x 30.2, y 40.5 and radius 60 give 31² + 41² = 2642
         * ≥ 50² = 2500, so the point is out.
         */
        protected boolean outofCircleBound(float x, float y, float rayLen) {

            int x_bm2 = (int) (Math.ceil(x) * Math.ceil(x));
            int y_bm2 = (int) (Math.ceil(y) * Math.ceil(y));
            int rayLen_bm = (int) Math.floor(rayLen);
            return x_bm2 + y_bm2 >= (rayLen_bm - RADIUS_PADDING) * (rayLen_bm - RADIUS_PADDING);
        }

        /**
         * Upper bound for the starting base size: each character may take at most one text size of
         * width. The top row splits the full width among both labels' characters, and the bottom
         * label gets the width minus both paddings; the smaller result wins. E.g. size 200 with
         * top texts "12" and "%" gives 200/3 ≈ 66.7, bottom "VIP" with padding 10 gives 180/3 =
         * 60, so the result is 60. Null top texts count as length 0, but the bottom text must not
         * be null.
         */
        protected float getMaxInitialTextSize(RenderTextInputInfo leftTopInfo, RenderTextInputInfo rightTopInfo, RenderTextInputInfo bottomInfo, int minPadding, int bitmapSize) {
            float topTextSize = ((float) bitmapSize) / (getTextLen(leftTopInfo.text) + getTextLen(rightTopInfo.text));
            float bottomTextSize = ((float) (bitmapSize - minPadding * 2)) / bottomInfo.text.length();
            return Math.min(bottomTextSize, topTextSize);
        }

        private int getTextLen(String text) {
            return text == null ? 0 : text.length();
        }
    }

    /**
     * Lays out the top pair as one block centred on the vertical axis, separated by the horizontal
     * interval and placed above the centre line, with the bottom label centred below the line.
     */
    private static class WhollyCenteredTextSizeCalculator extends AbsTextSizeCalculator {

        public WhollyCenteredTextSizeCalculator() {
            this(true, true);
        }

        public WhollyCenteredTextSizeCalculator(boolean alignCenter, boolean circular) {
            super(alignCenter, circular);
        }

        @Override
        public Map<RenderTextInputInfo, TextLayoutResult> getTextSize(Bitmap bitmapParam, RenderTextInputInfo leftTopInfo, RenderTextInputInfo rightTopInfo, RenderTextInputInfo bottomInfo, int minPadding) {
            final long begin = MvLog.beginTiming();
            // Spacing between labels scales with the current base size, so the gaps shrink with
            // the text on every pass.
            this.intervalGetter = new SimpleIntervalGetter(
                    bitmapParam.getWidth(),
                    leftTopInfo, rightTopInfo, bottomInfo);
            // The width serves as the diameter. A circular layout whose height differs from its
            // width is only logged, and layout continues.
            int bitmapSize = bitmapParam.getWidth();
            int bitmapRadius = bitmapSize / 2;
            int bitmapHeightRadius = bitmapParam.getHeight() / 2;
            if (bitmapRadius != bitmapHeightRadius && circularBitmap) {
                MvLog.warn(this, "Illegal argument, bitmap with width %d != height %d", bitmapSize, bitmapParam.getHeight());
            }

            // init big enough text size
            float maxInitialBottomTextSize = getMaxInitialTextSize(leftTopInfo, rightTopInfo, bottomInfo, minPadding, bitmapSize);

            Paint paint = new Paint();
            float topTextSize;
            float bottomTextSize = maxInitialBottomTextSize;
            boolean fit = false;
            final Map<RenderTextInputInfo, TextLayoutResult> textSizeMap = ContainerUtil.createMap(0);
            TextLayoutResult leftTopResult = new TextLayoutResult();
            TextLayoutResult rightTopResult = new TextLayoutResult();
            TextLayoutResult bottomResult = new TextLayoutResult();
            // shrink the text size until everything fits
            do {

                //first, calc the two text size
                float leftTopTextSize = leftTopInfo.getTextSize(bottomInfo, bottomTextSize);
                // Both top sizes follow from the bottom label's ratio, so the bottom size is the
                // only value the loop changes; e.g. top ratio 0.5 against bottom ratio 1.0 at
                // bottom size 60 gives 30.
                float rightTopTextSize = rightTopInfo.getTextSize(bottomInfo, bottomTextSize);

                // E.g. at a base size of 60 the gap between the top labels is 15.
                float textCenterSpacingHorizontal = this.intervalGetter.getHorizontalInterval(bottomTextSize, circularBitmap);

                //second, check the total width of two text
                paint.setTextSize(leftTopTextSize);
                leftTopInfo.setFontInfoTo(paint);
                float topLeftTextWidth = paint.measureText(leftTopInfo.text);

                paint.setTextSize(rightTopTextSize);
                rightTopInfo.setFontInfoTo(paint);
                float topRightTextWidth = paint.measureText(rightTopInfo.text);

                // Full width of the top row: both labels plus one gap between them.
                float topTotalWidth = topLeftTextWidth + topRightTextWidth + textCenterSpacingHorizontal;
                float textCenterSpacingVertical = this.intervalGetter.getTopInterval(bottomTextSize, circularBitmap);
                float textBottomSpacingVertical = this.intervalGetter.getBottomInterval(bottomTextSize, circularBitmap);

                // The taller top label sets how high the row reaches for the circle check.
                topTextSize = Math.max(leftTopTextSize, rightTopTextSize);
                boolean totalTopWidthFit = (topTotalWidth + textCenterSpacingHorizontal) + minPadding * 2 <= bitmapSize;
                // The checked corner lies half the row width out from the axis and one label
                // height plus the top interval above the centre, which is where the row's upper
                // outer corner ends up after the loop.
                if (circularBitmap && totalTopWidthFit) {
                    //check each corners whether out of circular bound
                    boolean topFit = !outofCircleBound(topTotalWidth / 2, topTextSize + textCenterSpacingVertical, bitmapRadius);
                    totalTopWidthFit = totalTopWidthFit && topFit;

                }
                if (totalTopWidthFit) {
                    // Places the block's left edge so that its midpoint lands on the centre; e.g.
                    // radius 100 and row width 120 put the left label at x 40.
                    leftTopResult.offsetX = bitmapRadius - topTotalWidth / 2;
                    leftTopResult.textSize = leftTopTextSize;

                    // The right label starts after the left label's width plus the gap.
                    rightTopResult.offsetX = leftTopResult.offsetX + topLeftTextWidth + textCenterSpacingHorizontal;
                    rightTopResult.textSize = rightTopTextSize;

                    //third, check the width of bottom single line text
                    paint.setTextSize(bottomTextSize);
                    bottomInfo.setFontInfoTo(paint);
                    float bottomTextWidth = paint.measureText(bottomInfo.text);
                    boolean totalBottomWidthFit = (bottomTextWidth + minPadding * 2 <= bitmapSize);
                    // The bottom label's lower corner lies half its width out and its size plus
                    // the bottom interval below the centre, matching the baseline set after the
                    // loop.
                    if (circularBitmap && totalBottomWidthFit) {
                        //check the bottom corners whether out of circular bound
                        boolean bottomFit = !outofCircleBound(bottomTextWidth / 2, bottomTextSize + textBottomSpacingVertical, bitmapRadius);
                        totalBottomWidthFit = totalBottomWidthFit && bottomFit;
                    }
                    if (totalBottomWidthFit) {
                        fit = true;
                        bottomResult.offsetX = (bitmapSize - bottomTextWidth) / 2;
                        bottomResult.textSize = bottomTextSize;
                    }
                }

                // Each failed pass shrinks the base size by 10% (e.g. 60, 54, 48.6), and the top
                // sizes and gaps follow it on the next pass. Offsets written during a failed pass
                // are overwritten by the pass that fits.
                if (!fit) {
                    bottomTextSize *= SHRINK;
                }
            } while (!fit);

            // vertical offset center by the max text size.
            if (centerAligned) {
                // With centerAligned set, the smaller top label's baseline moves up by half the
                // size difference so both labels share a vertical middle; e.g. left 30 and right
                // 20 put the right baseline 5 pixels above the left one.
                float topHeightDiff = Math.abs(leftTopResult.textSize - rightTopResult.textSize);
                if (leftTopResult.textSize > rightTopResult.textSize) {
                    leftTopResult.offsetY = bitmapHeightRadius;
                    rightTopResult.offsetY = bitmapHeightRadius - topHeightDiff / 2;
                } else {
                    leftTopResult.offsetY = bitmapHeightRadius - topHeightDiff / 2;
                    rightTopResult.offsetY = bitmapHeightRadius;
                }
            } else {
                leftTopResult.offsetY = bitmapHeightRadius;
                rightTopResult.offsetY = bitmapHeightRadius;
            }

            // Both top baselines then rise by the top interval, leaving a gap above the centre
            // line.
            leftTopResult.offsetY -= this.intervalGetter.getTopInterval(bottomTextSize, circularBitmap);
            rightTopResult.offsetY -= this.intervalGetter.getTopInterval(bottomTextSize, circularBitmap);

            // The bottom baseline is one full text size plus the bottom interval below the centre,
            // so the glyph tops sit about one interval below the centre line.
            bottomResult.offsetY = bitmapHeightRadius + bottomTextSize + this.intervalGetter.getBottomInterval(bottomTextSize, circularBitmap);


            textSizeMap.put(leftTopInfo, leftTopResult);
            textSizeMap.put(rightTopInfo, rightTopResult);
            textSizeMap.put(bottomInfo, bottomResult);
            MvLog.endTiming(begin, "calculate text size by %s", this);
            return textSizeMap;
        }
    }

    /**
     * Splits the top row at the vertical axis. The left label ends half a gap left of the centre
     * and the right label starts half a gap right of it, so each must fit within half the width.
     * The bottom label is centred below, as in the wholly centred layout.
     */
    private static class CenterDividedTextSizeCalculator extends AbsTextSizeCalculator {
        CenterDividedTextSizeCalculator() {
            this(true, true);
        }

        CenterDividedTextSizeCalculator(boolean centerAligned, boolean circularPath) {
            super(centerAligned, circularPath);
        }

        @Override
        public Map<RenderTextInputInfo, TextLayoutResult> getTextSize(Bitmap bitmapParam, RenderTextInputInfo leftTopInfo, RenderTextInputInfo rightTopInfo, RenderTextInputInfo bottomInfo, int minPadding) {
            final long begin = MvLog.beginTiming();
            this.intervalGetter = new SimpleIntervalGetter(
                    bitmapParam.getWidth(),
                    leftTopInfo, rightTopInfo, bottomInfo);
            int bitmapSize = bitmapParam.getWidth();
            int bitmapRadius = bitmapSize / 2;
            int bitmapHeightRadius = bitmapParam.getHeight() / 2;
            if (bitmapRadius != bitmapHeightRadius && circularBitmap) {
                MvLog.warn(this, "Illegal argument, bitmap with width %d != height %d", bitmapSize, bitmapParam.getHeight());
            }

            // init big enough text size
            float maxInitialBottomTextSize = getMaxInitialTextSize(leftTopInfo, rightTopInfo, bottomInfo, minPadding, bitmapSize);

            Paint paint = new Paint();
            float topTextSize;
            float bottomTextSize = maxInitialBottomTextSize;
            boolean fit = false;
            final Map<RenderTextInputInfo, TextLayoutResult> textSizeMap = ContainerUtil.createMap(0);
            TextLayoutResult leftTopResult = new TextLayoutResult();
            TextLayoutResult rightTopResult = new TextLayoutResult();
            TextLayoutResult bottomResult = new TextLayoutResult();
            // shrink the text size until everything fits
            do {
                //first, calc the two text size
                float leftTopTextSize = leftTopInfo.getTextSize(bottomInfo, bottomTextSize);

                float textCenterSpacingHorizontal = this.intervalGetter.getHorizontalInterval(bottomTextSize, circularBitmap);
                // Half the gap goes on each side of the axis; e.g. base size 60 gives a gap of 15,
                // so 7.5 per side.
                float textSpacingEachSide = textCenterSpacingHorizontal / 2;
                float textCenterSpacingVertical = this.intervalGetter.getTopInterval(bottomTextSize, circularBitmap);
                float textBottomSpacingVertical = this.intervalGetter.getBottomInterval(bottomTextSize, circularBitmap);

                //second, check the total width of two text
                paint.setTextSize(leftTopTextSize);
                leftTopInfo.setFontInfoTo(paint);
                float topLeftTextWidth = paint.measureText(leftTopInfo.text);
                // The left label plus its half-gap must fit between the left padding and the
                // centre.
                boolean horizontalFit = topLeftTextWidth + minPadding + textSpacingEachSide <= bitmapRadius;
                topTextSize = leftTopTextSize;
                // Tests the left label's outer top corner: its far edge, at a height of the label
                // size plus the top interval above the centre.
                if (circularBitmap) {
                    //check each corners whether out of circular bound
                    boolean topLeftFit = !outofCircleBound(topLeftTextWidth + textSpacingEachSide, leftTopTextSize + textCenterSpacingVertical, bitmapRadius);
                    horizontalFit = horizontalFit && topLeftFit;
                }

                if (horizontalFit) {
                    // Right-aligns the left label against the half-gap to the left of the axis.
                    leftTopResult.offsetX = bitmapRadius - topLeftTextWidth - textSpacingEachSide;
                    leftTopResult.textSize = topTextSize;

                    //third, check the size of single line top right text
                    topTextSize = rightTopInfo.getTextSize(bottomInfo, bottomTextSize);
                    paint.setTextSize(topTextSize);
                    rightTopInfo.setFontInfoTo(paint);
                    float topRightTextWidth = paint.measureText(rightTopInfo.text);
                    horizontalFit = topRightTextWidth + minPadding + textSpacingEachSide <= bitmapRadius;
                    if (circularBitmap && horizontalFit) {
                        //check the other two corners whether out of circular bound
                        boolean topRightFit = !outofCircleBound(topRightTextWidth + textSpacingEachSide, topTextSize, bitmapRadius);
                        horizontalFit = horizontalFit && topRightFit;
                    }
                    if (horizontalFit) {
                        // fourth, check the size of single line bottom text
                        rightTopResult.offsetX = bitmapRadius + textSpacingEachSide;
                        rightTopResult.textSize = topTextSize;
                        paint.setTextSize(bottomTextSize);
                        bottomInfo.setFontInfoTo(paint);
                        float bottomTextWidth = paint.measureText(bottomInfo.text);
                        // The bottom label spans the full width less both paddings, as in the
                        // wholly centred layout.
                        horizontalFit = bottomTextWidth + minPadding * 2 <= bitmapSize;
                        if (circularBitmap && horizontalFit) {
                            //check the other two corners whether out of circular bound
                            boolean bottomFit = !outofCircleBound(bottomTextWidth / 2, bottomTextSize, bitmapRadius);
                            horizontalFit = horizontalFit && bottomFit;
                        }
                        if (horizontalFit) {
                            fit = true;
                            bottomResult.offsetX = (bitmapSize - bottomTextWidth) / 2;
                            bottomResult.textSize = bottomTextSize;
                        }
                    }
                }

                // Shrinks the base size by 10% and retries until all three labels pass.
                if (!fit) bottomTextSize *= SHRINK;
            } while (!fit);

            // vertical offset center by the max text size.
            if (centerAligned) {
                // Vertical placement is the same as in the wholly centred layout: the smaller top
                // label rises by half the size difference, both top baselines rise by the top
                // interval, and the bottom baseline sits one size plus the bottom interval below
                // the centre.
                float topHeightDiff = Math.abs(leftTopResult.textSize - rightTopResult.textSize);
                if (leftTopResult.textSize > rightTopResult.textSize) {
                    leftTopResult.offsetY = bitmapHeightRadius;
                    rightTopResult.offsetY = bitmapHeightRadius - topHeightDiff / 2;
                } else {
                    leftTopResult.offsetY = bitmapHeightRadius - topHeightDiff / 2;
                    rightTopResult.offsetY = bitmapHeightRadius;
                }
            } else {
                leftTopResult.offsetY = bitmapHeightRadius;
                rightTopResult.offsetY = bitmapHeightRadius;
            }

            leftTopResult.offsetY -= this.intervalGetter.getTopInterval(bottomTextSize, circularBitmap);
            rightTopResult.offsetY -= this.intervalGetter.getTopInterval(bottomTextSize, circularBitmap);

            bottomResult.offsetY = bitmapHeightRadius + bottomTextSize + this.intervalGetter.getBottomInterval(bottomTextSize, circularBitmap);


            textSizeMap.put(leftTopInfo, leftTopResult);
            textSizeMap.put(rightTopInfo, rightTopResult);
            textSizeMap.put(bottomInfo, bottomResult);
            MvLog.endTiming(begin, "calculate text size by %s", this);
            return textSizeMap;
        }
    }

    /**
     * Supplies the gaps between labels as functions of the bottom label's size; the stored bitmap
     * size and labels are available to subclasses.
     */
    private static abstract class IntervalGetter {
        protected int size;
        protected RenderTextInputInfo leftTop;
        protected RenderTextInputInfo rightTop;
        protected RenderTextInputInfo bottom;

        public IntervalGetter(int bitmapSize, RenderTextInputInfo leftTop, RenderTextInputInfo rightTop, RenderTextInputInfo bottom) {
            this.size = bitmapSize;
            this.leftTop = leftTop;
            this.rightTop = rightTop;
            this.bottom = bottom;
        }

        abstract float getTopInterval(float bottomFontSize, boolean isCircularBorderRadius);

        abstract float getBottomInterval(float bottomFontSize, boolean isCircularBorderRadius);

        abstract float getHorizontalInterval(float bottomFontSize, boolean isCircularBorderRadius);
    }

    /**
     * The gaps are fixed fractions of the bottom size and ignore the circular flag. E.g. size 32
     * gives 4 above the centre line, 4 below it and 8 between the top labels.
     */
    private static class SimpleIntervalGetter extends IntervalGetter {

        SimpleIntervalGetter(int size, RenderTextInputInfo leftTop, RenderTextInputInfo rightTop, RenderTextInputInfo bottom) {
            super(size, leftTop, rightTop, bottom);
        }

        @Override
        float getTopInterval(float bottomFontSize, boolean circularBitmap) {
            return bottomFontSize / 8;
        }

        @Override
        float getBottomInterval(float bottomFontSize, boolean circularBitmap) {
            return bottomFontSize / 8;
        }

        @Override
        float getHorizontalInterval(float bottomFontSize, boolean circularBitmap) {
            return bottomFontSize / 4;
        }
    }

}
