/*
 * Builds the square badge bitmaps shown on the level-up view and sets them on an ImageView. One
 * badge shows "+" and the experience number over a label. The other shows the upgraded text. Both
 * are drawn by BitmapRender at a size taken from the view, with a dimension resource as the
 * fallback.
 */
package com.xiaomi.vip.ui.animations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.ui.animations.BitmapRender.RenderTextInputInfo;

public class ImageBitmapSetter {

  public static void setExperienceBitmap(ImageView imageView, int experienceStarred) {
    final Bitmap bmp = getExperiencePromotedBitmap(imageView.getContext(), getContainerSize(imageView),
        experienceStarred);
    imageView.setImageBitmap(bmp);
  }

  /**
   * Uses the larger side of the view; when the view is not yet measured, both sides are 0 and the
   * circle_animation_size dimension is used instead.
   */
  private static int getContainerSize(ImageView imageView) {
    int size = Math.max(imageView.getWidth(), imageView.getHeight());
    if (size == 0) {
      size = MiVipAppDelegate.getApp().getResources().getDimensionPixelSize(R.dimen.circle_animation_size);
    }
    return size;
  }

  public static Bitmap getExperiencePromotedBitmap(Context c, int containerSize, int experienceStarred) {

    final String bottomText = c.getString(R.string.experience);
    final String expStr = String.valueOf(experienceStarred);
    final String buffSign = "+";

    // Text size ratio for the "+" and the number; it shrinks for three-digit or larger values,
    // e.g. 99 gives 1.8 and 100 gives 1.5.
    float gain = 1.8F;
    if (experienceStarred >= 100) {
      gain = 1.5F;
    }

    final RenderTextInputInfo leftTop = create(buffSign, Color.WHITE, gain);
    final RenderTextInputInfo rightTop = create(expStr, Color.WHITE, gain);
    // The label under the number uses a ratio of 1 and a translucent white color resource.
    final RenderTextInputInfo bottom = create(bottomText, getColor(c, R.color.white_alpha_80), 1F);
    return BitmapRender.renderPureColorBgAndText(containerSize, getColor(c, R.color.experience_added_bg),
        leftTop, rightTop, bottom, 0, true);
  }

  public static void setUpgradedBitmap(ImageView imageView) {
    final Bitmap bmp = getUpgradedBitmap(imageView.getContext(), getContainerSize(imageView));
    imageView.setImageBitmap(bmp);
  }

  public static Bitmap getUpgradedBitmap(Context c, int containerSize) {
    final RenderTextInputInfo level = new RenderTextInputInfo();
    level.text = c.getString(R.string.upgraded);
    level.textColor = Color.WHITE;
    // Integer division: a 200 px container passes 25, and a 100 px one passes 12.
    return BitmapRender.renderPureBgColorAndText(containerSize, getColor(c, R.color.upgraded_bg), level,
        containerSize / 8, true);
  }

  private static RenderTextInputInfo create(final String text, final int clr, final float ratio) {
    final RenderTextInputInfo ret = new RenderTextInputInfo();
    ret.text = text;
    ret.textColor = clr;
    ret.textSizeRatio = ratio;
    return ret;
  }

  private static int getColor(Context c, int id) {
    // Uses the Resources.getColor(int) overload, which takes no theme.
    return c.getResources().getColor(id);
  }
}
