/*
 * Composes a 1080x1080 share image: black background, a resource glow image scaled to 700 px wide,
 * the given icon scaled to 400 px wide on top, then a title and a description centered below.
 * BitmapDrawer scales a bitmap to a width and centers it horizontally. It centers vertically a
 * block made of the image height plus space reserved for the text. It records the top offset and
 * scaled height, and create uses the background drawer's values to place the text under the glow
 * image.
 */
package com.xiaomi.vip.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;

public class ShareBitmapCreator {

    private static final int DESIGN_WIDTH = 1080;
    private static final int DESIGN_HEIGHT = 1080;
    private static final int DESIGN_BG_ICON_WIDTH = 700;
    private static final int DESIGN_INNER_ICON_WIDTH = 400;
    private static final int FONT_SIZE_TITLE = 60;
    private static final int FONT_SIZE_DESCRIPTION = 36;
    private static final int COLOR_BG = Color.BLACK;
    private static final int FONT_COLOR_TITLE = Color.WHITE;
    private static final int FONT_COLOR_DESCRIPTION = Color.argb(120, 255, 255, 255);
    private static final int DESIGN_TITLE_DESCRIPTION_INTERVAL = 34;
    private static final boolean IGNORE_TEXT = false;

    public static Bitmap create(Bitmap icon, String title, String description) {
        // A zero width would make the scale in BitmapDrawer.draw infinite, so this throws
        // IllegalStateException.
        if (icon.getWidth() == 0) {
            MvLog.error(ShareBitmapCreator.class, "bitmap used to create share picture is invalid.");
            throw new IllegalStateException("input icon bitmap is zero sized");
        }

        Bitmap b = Bitmap.createBitmap(DESIGN_WIDTH, DESIGN_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        // Black background
        canvas.drawColor(COLOR_BG);

        Bitmap bg = BitmapFactory.decodeResource(MiVipAppDelegate.getApp().getResources(), R.drawable.flash_light);
        // Only the background drawer is kept, because the text is positioned relative to the
        // taller background image.
        BitmapDrawer bgDrawer = new BitmapDrawer(bg, canvas).draw(DESIGN_BG_ICON_WIDTH);

        // Icon
        new BitmapDrawer(icon, canvas).draw(DESIGN_INNER_ICON_WIDTH);

        // start draw title
        int offsetHeight = bgDrawer.getStartOffsetY() + bgDrawer.getRealIconDrawHeight() + 60;
        Paint paint = new Paint();
        // The title baseline sits 60 px below the bottom of the background image; an empty title
        // leaves that space blank.
        if (ContainerUtil.hasData(title)) {
            paint.setFakeBoldText(true);
            paint.setTextSize(FONT_SIZE_TITLE);
            paint.setColor(FONT_COLOR_TITLE);
            float w = paint.measureText(title);
            // x centers the measured text width; y is the text baseline.
            canvas.drawText(title, (DESIGN_WIDTH - w) / 2, offsetHeight, paint);
            MvLog.info(ShareBitmapCreator.class, "title share bitmap size (%d, %d), pos (%d, %d)", b.getWidth(), b.getHeight(), (DESIGN_WIDTH - w) / 2, offsetHeight);
        }

        // start draw description
        offsetHeight += 34 + 36;
        // The description baseline is 70 px (34 interval plus 36 font size) below the title
        // baseline, whether or not a title was drawn.
        if (ContainerUtil.hasData(description)) {
            paint.setFakeBoldText(false);
            paint.setTextSize(FONT_SIZE_DESCRIPTION);
            paint.setColor(FONT_COLOR_DESCRIPTION);
            float w = paint.measureText(description);
            canvas.drawText(description, (DESIGN_WIDTH - w) / 2, offsetHeight, paint);
            MvLog.info(ShareBitmapCreator.class, "desc share bitmap size (%d, %d), pos (%d, %d)", b.getWidth(), (DESIGN_WIDTH - w) / 2, offsetHeight);
        }

        return b;
    }

    private static class BitmapDrawer {
        private Bitmap icon;
        private Canvas canvas;
        private int startOffsetY;
        private int realIconDrawHeight;

        public BitmapDrawer(Bitmap icon, Canvas canvas) {
            this.icon = icon;
            this.canvas = canvas;
        }

        public int getRealIconDrawHeight() {
            return realIconDrawHeight;
        }

        public int getStartOffsetY() {
            return startOffsetY;
        }

        public BitmapDrawer draw(int maxDrawWidth) {
            Matrix m = new Matrix();
            final float scale = (float) maxDrawWidth / icon.getWidth();
            realIconDrawHeight = (int) (icon.getHeight() * scale);
            // With a 700x700 draw, contentHeight is 700+60+34+36 = 830 and startOffsetY is
            // (1080-830)/2 = 125. A 400x400 icon gives 530 and 275, so both square images share
            // the center y 475.
            final int contentHeight = realIconDrawHeight
                    + 60
                    + DESIGN_TITLE_DESCRIPTION_INTERVAL
                    + FONT_SIZE_DESCRIPTION;
            startOffsetY = (DESIGN_HEIGHT - contentHeight) / 2;
            MvLog.debug(this, "start off %s, contentHeight %s, design height %s", startOffsetY, contentHeight, DESIGN_HEIGHT);
            m.setScale(scale, scale);
            // x offset centers the scaled width: (1080-700)/2 = 190.
            m.postTranslate((DESIGN_WIDTH - maxDrawWidth) / 2, startOffsetY);
            canvas.drawBitmap(icon, m, null);
            return this;
        }
    }

}
