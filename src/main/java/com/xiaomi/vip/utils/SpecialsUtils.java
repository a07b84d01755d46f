/*
 * Turns a Specials item into what its row needs: the button action, the button text and color, the
 * icon and the expiry text. Award packages are driven by their stat code, with codes 0, 2, 3 and 4
 * appearing across these methods and other codes logged as unexpected. Items with an extension use
 * its button text, app and icon URL instead. Icon loading pairs an async URL load with an app or
 * default placeholder, and a shared ConsistencyChecker decides whether a late placeholder may
 * replace a loaded bitmap.
 */
package com.xiaomi.vip.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.AwardInfo;
import com.xiaomi.vip.protocol.ExtInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.Specials;
import com.xiaomi.vip.protocol.SpecialsExtInfo;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.award.AwardActivity;
import com.xiaomi.vip.ui.special.ConsistencyChecker;

import miui.date.DateUtils;

public class SpecialsUtils {

    private SpecialsUtils() {
    }

    public static final int PROCESS_RESULT_NONE = -1;// 无下一步
    public static final int PROCESS_RESULT_TAKE_AWARD = 1;// 领取奖品
    public static final int PROCESS_RESULT_JUMP_AWARD_PAGE = 2;// 跳转奖品页
    public static final int PROCESS_RESULT_START_APP = 3;// 启动其他App

    /**
     * Shared default that setAppOrDefaultIcon uses when the caller passes no checker.
     */
    public static final ConsistencyChecker ALWAYS_YES_CHECKER = new ConsistencyChecker();

    /**
     * 处理点击“去开始”等按钮的操作
     *
     * @param spec
     * @return PROCESS_RESULT_*
     */
    public static int processSpecialButtonClick(BaseActivity activity, Specials spec) {
        if (spec == null) {
            return PROCESS_RESULT_NONE;
        }
        // Award packages are checked before extensions, so an item with both takes the award path.
        // A package in any other state, e.g. 3, returns PROCESS_RESULT_NONE without acting.
        if (spec.isAwardPackage()) {
            // 如果是奖品包
            if (isAwardPackageToBeRedeemed(spec)
                    || isAwardPackageNew(spec)) {
                // 如果是待领取的奖品包，直接领取
                VipRequest req = VipRequest.buildRequest(RequestType.TAKE_AWARDED_PACKAGE)
                        .addDependRequest(RequestType.USER_INFO)
                        .setParams(spec.getAwardPackage().id)
                        .setRef(activity);
                // The request carries the package id, adds USER_INFO as a dependent request and
                // uses the activity as its ref; the return value only reports which action was
                // chosen.
                activity.sendRequest(req);
                return PROCESS_RESULT_TAKE_AWARD;
            } else if (isAwardPackageRedeemed(spec)) {
                Intent intent = new Intent(activity, AwardActivity.class);
                VipUtils.startActivity(activity, intent);
                return PROCESS_RESULT_JUMP_AWARD_PAGE;
            }
        } else if (spec.hasExtension()) {
            SpecialsExtInfo ext = spec.getExtension();
            // Extension items are handed to TaskUtils.startAppOrWeb, and PROCESS_RESULT_START_APP
            // is returned whatever that call opens.
            TaskUtils.startAppOrWeb(activity, ext, null);
            return PROCESS_RESULT_START_APP;
        }
        return PROCESS_RESULT_NONE;
    }

    public static boolean isAwardPackageRedeemed(Specials spec) {
        // State 4 opens the award page in processSpecialButtonClick and maps to the browse text.
        return spec.isAwardPackage()
                && spec.getAwardPackage().stat == 4;
    }

    public static boolean isAwardPackageToBeRedeemed(Specials spec) {
        // State 2, like state 0 below, lets the button take the award directly.
        return spec.isAwardPackage()
                && spec.getAwardPackage().stat == 2;
    }

    public static boolean isAwardPackageNew(Specials spec) {
        return spec.isAwardPackage()
                && spec.getAwardPackage().stat == 0;
    }

    public static String getStateString(Context context, final Specials spec) {
        return getStateString(context, spec.getExtension(),
                spec.getAwardPackage() == null ? -1 : spec.getAwardPackage().stat);
    }

    public static String getStateString(Context context, SpecialsExtInfo specialsExtInfo, int taskState) {
        String text = "";

        // Extension button text wins over any state text; with neither, the result is an empty
        // string, never null.
        if(specialsExtInfo != null && ContainerUtil.hasData(specialsExtInfo.getButtonText())) {
            text = specialsExtInfo.getButtonText();
        } else {
            int resId = 0;
            if (taskState != -1) {
                resId = getStateStringId(taskState);
            }
            if (resId != 0) {
                text = context.getString(resId);
            }
        }

        return text;
    }

    public static int getStateStringId(int state) {
        int resId = 0;
        switch (state) {
            // States 0 and 2 share the take text; any unlisted state is logged and gives 0, which
            // callers treat as no text.
            case 0:
            case 2:
                resId = R.string.take_awarded_package;
                break;
            case 4:
                resId = R.string.browse;
                break;
            case 3:
                resId = R.string.awarded_package_is_expired;
                break;
            default:
                MvLog.error(SpecialsUtils.class, "Unexpected award package state %s", state);
                break;
        }
        return resId;
    }

    public static String getStateString(Context context, int stateCode) {
        int resId = getStateStringId(stateCode);
        // An unknown state gives an empty string instead of looking up resource 0.
        return (resId == 0 ? "" : context.getString(resId));
    }

    public static int getButtonTextColor(Context context, Specials specials) {
        int colorId = 0;

        // The extension is checked first, then the award package. The overload runs only when no
        // color was found: a new package with stat 0 and no extension has no color case, so it
        // goes through the state lookup twice, logs twice and yields 0.
        if (specials.hasExtension()) {
            colorId = R.color.text_begin_task;
        } else if (specials.isAwardPackage()) {
            int stat = specials.getAwardPackage().stat;

            colorId = getButtonTextColorByState(stat);
        }

        return colorId != 0
                ? context.getResources().getColor(colorId)
                : getButtonTextColor(context,specials.getExtension(), specials.getAwardPackage() == null ? -1 : specials.getAwardPackage().stat);
    }

    public static int getButtonTextColor(Context context, SpecialsExtInfo specialsExtInfo, int taskState) {
        int colorId = 0;

        if(specialsExtInfo != null) {
            colorId = R.color.text_begin_task;
        } else if(taskState != -1) {
            colorId = getButtonTextColorByState(taskState);
        }

        // 0 means no color and is returned as is; any other id is resolved to a color value.
        return colorId == 0 ? 0 : context.getResources().getColor(colorId);
    }

    private static int getButtonTextColorByState(int taskState) {
        int colorId = 0;
        // Only states 2, 3 and 4 have colors, so state 0 falls to the default and is logged as an
        // error.
        switch (taskState) {
            case 2:
                colorId = R.color.text_take_award;
                break;
            case 4:
                colorId = R.color.text_begin_task;
                break;
            case 3:
                colorId = R.color.gray_button;
                break;
            default:
                MvLog.error(SpecialsUtils.class, "Unexpected award package state %s", taskState);
                break;
        }
        return colorId;
    }

    public static void setIcon(final Context context, SimpleImageLoader imageLoader ,final ImageView target, final Specials specials, final ConsistencyChecker consistencyChecker) {
        // A null checker falls back to a fresh default instance, so separate calls without a
        // checker each keep their own loaded state.
        final ConsistencyChecker checker = consistencyChecker == null ? new ConsistencyChecker() : consistencyChecker;
        // The filter is cleared when the item is not grayed, so a filter from an earlier call on
        // the same view is removed.
        target.setColorFilter(isGrayed(specials)
                ? BitmapUtils.getGrayColorFilter()
                : null);
        //custom icon
        if (specials.hasExtension(false) && !ContainerUtil.isEmpty(specials.getExtension().iconUrl)) {
            final String url = specials.getExtension().iconUrl;
            MvLog.verbose(SpecialsUtils.class, "set custom icon by Picasso for %s %s", specials, url);
            // The placeholder is set in onBeforeLoadUrl and again on failure. The bitmap replaces
            // it only while the checker says the view still shows this item.
            imageLoader.load(null, url, new SimpleImageLoader.OnImageLoadedHandler() {
                @Override
                public void onLoaded(Object tag, Bitmap bmp) {
                    if (checker.isConsistent(target, specials)) {
                        // Marking the view loaded makes later placeholder sets skip it, because
                        // shouldSet below returns false once isLoaded is true.
                        checker.setLoaded(true);
                        target.setImageBitmap(bmp);
                    }
                }

                @Override
                public void onFailed(Object tag, int errorCode) {
                    MvLog.warn(this, "Failed to load icon of %s for %s", specials, errorCode);
                    setAppOrDefaultIcon(context, target, specials, checker);
                }

                @Override
                public void onBeforeLoadUrl(Object tag) {
                    setAppOrDefaultIcon(context, target, specials, checker);
                }
            });
        }
        //MIUI app icon
        else {
            MvLog.verbose(SpecialsUtils.class, "set app or default icon for %s", specials);
            setAppOrDefaultIcon(context, target, specials, checker);
        }
    }

    public static boolean isGrayed(final Specials specials) {
        return ProtoUtils.intAsBool(specials.grey);
    }

    public static void setAppOrDefaultIcon(final Context context, final ImageView target, final Specials specials,
                                           final ConsistencyChecker consistencyChecker) {
        // Without a checker, the shared ALWAYS_YES_CHECKER answers isLoaded in shouldSet.
        final ConsistencyChecker checker = consistencyChecker == null ? ALWAYS_YES_CHECKER : consistencyChecker;

        String appTmp = "";
        // The app comes from the extension, otherwise from the award package. It stays empty for
        // items with neither, which leads to the default icon.
        if (specials.hasExtension()) {
            appTmp = specials.getExtension().app;
        } else if (specials.isAwardPackage()) {
            appTmp = getAppByAwardPackage(specials);
        }

        final String app = appTmp;

        ImageUtils.setDrawable(target, new ImageUtils.DrawableLoader() {
            @Override
            public Drawable load() {
                Drawable defaultIcon = null;
                // The installed app's icon is tried first, and R.drawable.icon_task is used when
                // no app is named or no icon is found.
                if (ContainerUtil.hasData(app)) {
                    defaultIcon = VipUtils.getApplicationIcon(
                            MiVipAppDelegate.getApp(), app
                    );
                }
                if (defaultIcon == null) {
                    defaultIcon = context.getResources().getDrawable(R.drawable.icon_task);
                }
                return defaultIcon;
            }
        }, new ImageUtils.ConsistentConfirmCallback() {
            @Override
            public boolean shouldSet(View view) {
                // Skips setting the drawable once a custom bitmap has been loaded into this view.
                return !checker.isLoaded();
            }
        });
    }

    private static String getAppByAwardPackage(Specials spec) {
        String app = null;
        ExtInfo ext = spec.getAwardPackage().getExtension();
        // The package's own extension app wins; the awards are searched only when that app is
        // empty.
        if (ext != null
                && ContainerUtil.hasData(ext.app)) {
            app = ext.app;
        }
        if (ContainerUtil.isEmpty(app)
                && ContainerUtil.hasData(spec.getAwardPackage().awards)) {
            app = getAppFromAwards(spec.getAwardPackage().awards);
        }

        return app;
    }

    private static String getAppFromAwards(AwardInfo[] awards) {
        for (AwardInfo awardInfo : awards) {
            // Awards without cExt are skipped; the first non-empty app wins, and null means none
            // was found.
            if (awardInfo.cExt == null) {
                continue;
            }
            if (ContainerUtil.hasData(awardInfo.cExt.app)) {
                return awardInfo.cExt.app;
            }
        }
        return null;
    }

    public static String getReadableExpireTime(Context context, final Specials spec) {
        return getReadableExpireTime(context, spec, false);
    }

    public static String getReadableExpireTime(Context context, final Specials spec, boolean returnNullIfNoTime) {
        String text;
        long t = getExpireTimeMillis(spec, 0);
        // 0 is the no-expiry value from getExpireTimeMillis. In that case the unknown-validity
        // text is returned, or null when returnNullIfNoTime is set.
        if (t != 0) {
            String s = DateUtils.formatDateTime(t, 896);
            text = context.getString(R.string.validity, s);
        } else {
            text = !returnNullIfNoTime ? context.getString(R.string.validity_unknown) : null;
        }
        return text;
    }

    public static long getExpireTimeMillis(final Specials spec, long def) {
        SpecialsExtInfo ext = spec.cExt;
        // A zero or negative xTime counts as unset, e.g. xTime -1 with def 0 returns 0.
        return ext == null || ext.xTime <= 0 ? def : ext.xTime;
    }

    public static String getTitle(final Specials spec) {
        return spec.name;
    }

    public static long findSpecialIdFromIntent(Intent intent, long defaultValue) {
        String idStr = IntentParser.getStringParam(intent, "specialId");
        // specialId is read as a string extra, and defaultValue is what NumberUtils.parseLong
        // falls back to.
        return NumberUtils.parseLong(idStr, defaultValue);
    }
}
