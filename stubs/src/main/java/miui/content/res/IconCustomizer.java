// Stand-in for the MIUI platform class miui.content.res.IconCustomizer: only the members this app calls.
package miui.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Icon theming of the launcher. This host has no icon theme: no themed icon is cached, icons keep
 * their own look, and the icon size is the platform's launcher icon size.
 */
public class IconCustomizer {

    public static Drawable getCustomizedIconFromCache(String packageName, Object cacheKey) {
        return null;
    }

    public static int getCustomizedIconWidth() {
        return Resources.getSystem().getDimensionPixelSize(android.R.dimen.app_icon_size);
    }

    public static int getCustomizedIconHeight() {
        return Resources.getSystem().getDimensionPixelSize(android.R.dimen.app_icon_size);
    }

    public static Drawable generateIconStyleDrawable(Drawable icon) {
        return icon;
    }
}
