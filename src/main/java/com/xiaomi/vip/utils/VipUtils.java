/*
 * App-wide helpers built around the application object from MiVipAppDelegate: launching activities
 * and URIs with a source extra, package, icon and process queries, freshness checks against
 * VipModel timestamps, level clamping and mapping to icons and colors, user lookups, file download
 * with a length check, and string, URL and hash utilities. Every startActivity overload and
 * startUri ends in startActivityOrThrow. That method chooses startActivityForResult, a plain
 * start, or a new-task start from the application context. The level helpers chain:
 * getBoundedLevel clamps a level to 1..40, getGradedLevel turns it into a group of five, and the
 * color lookups switch on that group. isMainProcess caches its answer in a static field after the
 * first call.
 */
package com.xiaomi.vip.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.accountsdk.request.SimpleRequest;
import com.xiaomi.vip.Application;
import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.ExtInfo;
import com.xiaomi.vip.protocol.IProtocol;
import com.xiaomi.vip.protocol.IndexPageUserInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.UserInfo;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import miui.content.res.IconCustomizer;
import miui.security.DigestUtils;

public class VipUtils {

    private static final String TAG = "VipUtils";

    private static final String URI_ROOT = "://";
    private static final String CONTENT_LENGTH = "Content-Length";
    /**
     * Delay in milliseconds before the background retry in doDeleteFile checks and deletes the
     * file again.
     */
    private static final long INTERVAL = 100L;

    private static final Pattern HTTP_PATTERN = Pattern.compile("^https?://");

    /**
     * With levels 1..40 and groups of GRADE_LENGTH, getGradedLevel yields groups 1 to 8.
     */
    public static final int MIN_LEVEL = 1;
    public static final int MAX_LEVEL = 40;
    public static final int GRADE_LENGTH = 5;
    /**
     * Null until isMainProcess first runs, then holds its answer for the rest of the process.
     */
    private static Boolean isMainProcess = null;

    private VipUtils() {
    }

    /**
     * getApplicationIcon from PackageManager for the grayed parameter is false.
     */
    public static Drawable getApplicationIcon(Context ctx, String packageName) {
        return getApplicationIcon(ctx, packageName, false);
    }

    /**
     * Get the application icon Drawble according to the package name.
     * @param ctx A context.
     * @param packageName An app package name to get the icon.
     * @param grayed If need to convert to gray scale.
     * @return null if not found, not able to convert or fail to convert.
     */
    public static Drawable getApplicationIcon(Context ctx, String packageName, boolean grayed) {
        // A customized icon from the cache is returned at once and skips the grayscale and
        // color-filter handling below.
        Drawable icon = IconCustomizer.getCustomizedIconFromCache(packageName, null);
        if (icon != null) {
            return icon;
        }

        final PackageManager pm = ctx.getPackageManager();
        try {
            // A missing package throws here; the failure is only logged, icon stays null and the
            // method returns null.
            icon = pm.getApplicationIcon(packageName);
        } catch (Exception e) {
            MvLog.warn(TAG, "getApplicationIcon failed, %s", e);
        }

        if (icon == null) {
            return null;
        }

        if (grayed) {
            icon = BitmapUtils.convertToGrayscale(icon);
        } else {
            // A non-grayed request clears any color filter set on the returned drawable.
            icon.setColorFilter(null);
        }

        return icon;
    }

    /**
     * Check if an application with the given package name is installed on the device.
     */
    public static boolean isAppInstalled(String packageName) {
        PackageInfo info = getPackageInfo(packageName);
        return info != null;
    }

    /**
     * True when at least one activity handles a VIEW intent with the DEFAULT and BROWSABLE
     * categories for this URI.
     */
    public static boolean isIntentExist(String uri) {
        Context ctx = MiVipAppDelegate.getApp();
        PackageManager pm = ctx.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(uri));
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);

        return ContainerUtil.hasData(infos);
    }

    public static boolean hasInstallCommand(ExtInfo extInfo) {
        return hasCommand("install", extInfo);
    }

    public static boolean hasCommand(String command, ExtInfo ext) {
        // A null ext or action, or an empty command, yields false; otherwise the command must
        // match exactly.
        return !TextUtils.isEmpty(command) && ext != null
                && ext.action != null && command.equals(ext.action.command);
    }

    public static PackageInfo getPackageInfo(String packageName) {
        Context ctx = MiVipAppDelegate.getApp();
        PackageManager pm = ctx.getPackageManager();
        PackageInfo info = null;
        try {
            // Flags 0 ask only whether the package exists; a missing package is logged at info
            // level and null is returned.
            info = pm.getPackageInfo(packageName, 0);
        } catch (Exception e) {
            MvLog.info(TAG, "failed to get package %s for %s", packageName, e);
        }

        return info;
    }

    public static void startActivity(Context ctx, Intent intent) {
        startActivity(ctx, intent, true);
    }

    public static void startActivity(Context ctx, Intent intent, boolean catchException) {
        // request code 2 means no result is requested
        startActivity(ctx, intent, catchException, 2);
    }

    /**
     * Only ActivityNotFoundException is handled: shown as a toast when catchException is true,
     * rethrown otherwise; other exceptions always propagate.
     */
    public static void startActivity(Context ctx, Intent intent, boolean catchException,
            int requestCode) {
        try {
            startActivityOrThrow(ctx, intent, requestCode);
        } catch (ActivityNotFoundException e) {
            if (catchException) {
                ToastUtil.show(R.string.start_activity_error, e);
            } else {
                throw e;
            }
        }
    }

    private static void startActivityOrThrow(Context ctx, Intent intent, int requestCode) {
        // A null intent is ignored without launching anything.
        if (intent == null) {
            return;
        }

        // The "originalSource" extra is set on every launch, so the started screen can tell where
        // it was opened from.
        putSourceParam(intent, SourceStatisticsHelper.getSourceParam(ctx));

        // An Activity context starts the target in its own task and is the only kind that can
        // receive a result.
        if (ctx != null && ctx instanceof Activity) {
            if (requestCode != 2) {
                ((Activity) ctx).startActivityForResult(intent, requestCode);
            } else {
                ctx.startActivity(intent);
            }

            return;
        }

        // A result cannot be delivered to a non-activity context, so the request code is logged
        // and the launch goes ahead without a result.
        if (requestCode != 2) {
            MvLog.error(TAG, "failed to call startActivityForResult for given Context is not of Activity, request code %s", requestCode);
        }

        MvLog.info(TAG, "start activity with non-activity context and new task flag, top activity %s, %s", VipModel.getTopAct(), ctx);
        // The new-task flag is required to start an activity from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MiVipAppDelegate.getApp().startActivity(intent);
    }

    public static Intent putSourceParam(Intent intent, String sourceParam) {
        return intent.putExtra("originalSource", sourceParam);
    }

    public static boolean isStringUri(String str) {
        return str != null && str.indexOf(URI_ROOT) > 0;
    }

    public static void startUri(Context ctx, String uri) {
        startUri(ctx, uri, true);
    }

    /**
     * A null URI does nothing; otherwise the URI is trimmed, parsed into a VIEW intent and
     * launched with the source extra.
     */
    public static void startUri(Context ctx, String uri, boolean catchException) {
        if (uri != null) {
            final String dataUri = uri.trim();
            MvLog.debug(TAG, "startUri, dataUri = %s", dataUri);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(dataUri));
            putSourceParam(intent, SourceStatisticsHelper.getSourceParam(ctx));
            startActivity(ctx, intent, catchException);
        }
    }

    /**
     * Returns an empty string when the process list is null or no running process has this pid.
     */
    public static String getProcessName(int pid) {
        ActivityManager am = (ActivityManager) MiVipAppDelegate.getApp().getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (processInfos != null) {
            for (ActivityManager.RunningAppProcessInfo procInfo : processInfos) {
                if (procInfo.pid == pid) {
                    return procInfo.processName;
                }
            }
        }
        return "";
    }

    /**
     * The main process is the one whose name equals the package name; the answer is stored in
     * isMainProcess and reused on later calls.
     */
    public static boolean isMainProcess() {
        if (isMainProcess != null) {
            return isMainProcess;
        }
        String mainProcessName = getProcessName(android.os.Process.myPid());
        Context ctx = MiVipAppDelegate.getApp();
        isMainProcess = TextUtils.equals(mainProcessName, ctx.getPackageName());

        return isMainProcess;
    }

    public static boolean isInMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Empty input returns 0. Otherwise the hash starts at 17 and each non-null key adds hash*31
     * plus its hash code, recursing into Object[] arrays; nulls leave the hash unchanged. For
     * example, a single key "a" gives 17*31 + 97 = 624.
     */
    public static int combineHash(Object... keys) {
        if (ContainerUtil.isEmpty(keys)) {
            return 0;
        }

        int hash = 17;
        for (Object obj : keys) {
            if (obj != null) {
                if (obj.getClass().isArray()) {
                    hash = hash * 31 + combineHash((Object[]) obj);
                } else {
                    hash = hash * 31 + obj.hashCode();
                }
            }
        }

        return hash;
    }

    public static boolean isNeedUpdate(RequestType requestType, Object... reserved) {
        // The default freshness window is one hour (3,600,000 ms).
        return isNeedUpdateIn(requestType, 3600000L, reserved);
    }

    /**
     * True when the request type is flagged outdated, more than interval ms have passed since its
     * last update, or TimeUtils.isSameDay reports different days. A refresh at 23:50 is therefore
     * stale at 00:10 even though only 20 minutes passed.
     */
    public static boolean isNeedUpdateIn(RequestType requestType, long interval,
            Object... reserved) {
        long curTimeMillis = System.currentTimeMillis();
        long updateTime = VipModel.getUpdateTime(requestType, reserved);
        return VipModel.hasOutDatedFlag(requestType)
                || curTimeMillis - updateTime > interval
                || !TimeUtils.isSameDay(curTimeMillis, updateTime);
    }

    /**
     * Covers String and the boxed and primitive forms of int, long, boolean, short, float and
     * double; byte, char and their boxes are not included.
     */
    public static <T> boolean isBuiltIn(Class<T> clazz) {
        return clazz.equals(String.class)
                || clazz.equals(Integer.class)
                || clazz.equals(int.class)
                || clazz.equals(Long.class)
                || clazz.equals(long.class)
                || clazz.equals(Boolean.class)
                || clazz.equals(boolean.class)
                || clazz.equals(Short.class)
                || clazz.equals(short.class)
                || clazz.equals(Float.class)
                || clazz.equals(float.class)
                || clazz.equals(Double.class)
                || clazz.equals(double.class);
    }

    /**
     * Accepts either a Class that implements IProtocol or an instance of one.
     */
    public static boolean isProtocol(Object obj) {
        return (obj instanceof Class && IProtocol.class.isAssignableFrom((Class<?>) obj))
                || obj instanceof IProtocol;
    }

    /**
     * A String tag is returned verbatim, a Class gives its simple name, and any other object gives
     * its runtime class's simple name.
     */
    public static String getNameOf(Object tag) {
        return tag == null ? null
                : tag instanceof String ? (String) tag
                : tag instanceof Class ? ((Class) tag).getSimpleName()
                : tag.getClass().getSimpleName();
    }

    /**
     * The Content-Length header drives both traffic counting and the size check; when it is absent
     * or not all digits the length stays 0 and the size check is skipped.
     */
    public static boolean downloadFile(String url, final String filePath) {
        SimpleRequest.StreamContent content = HttpProxy.getAsStream(url, null);

        long contentLength = 0;
        String headerLength = content.getHeader(CONTENT_LENGTH);
        if (!TextUtils.isEmpty(headerLength) && TextUtils.isDigitsOnly(headerLength)) {
            contentLength = Long.parseLong(headerLength);
        }

        InputStream is = content.getStream();
        if (is == null) {
            MvLog.error(TAG, "failed to get stream for icon url %s", url);
            return false;
        }

        if (!FileUtils.saveStreamToFile(is, filePath)) {
            MvLog.error(TAG, "failed to save stream as file %s for icon url %s", filePath, url);
            return false;
        }

        // Traffic is recorded with the header length, which is 0 when the server gave none.
        TrafficCounter.add(contentLength, url);

        if (contentLength > 0) {
            final File file = new File(filePath);
            final long length = contentLength;
            // A file whose size differs from the header is deleted, or its deletion retried in the
            // background, and the download reports false.
            deleteFileIfDownloadError(file, length);

            if (file.length() != length) {
                return false;
            }
        }

        return true;
    }

    private static void deleteFileIfDownloadError(final File file, final long length) {
        // A background retry is scheduled only when the immediate delete fails.
        if (file.exists() && length > 0 && file.length() != length && !file.delete()) {
            RunnableHelper.runInBackground(new Runnable() {
                @Override
                public void run() {
                    doDeleteFile(file, length);
                }
            });
        }
    }

    private static void doDeleteFile(File file, long length) {
        // After waiting INTERVAL ms, the conditions are checked again, since the file may have
        // been replaced or removed in the meantime.
        SystemClock.sleep(INTERVAL);
        if (file.exists() && length > 0 && file.length() != length) {
            boolean delRes = file.delete();
            if (!delRes) {
                MvLog.warn(TAG, "fail to delete file %s", file.getPath());
            }
        }
    }

    public static boolean isStartWithHttp(String content) {
        if (content == null) {
            return false;
        }
        return HTTP_PATTERN.matcher(content).find();
    }

    /**
     * <p>Formats the given text by given format text and arguments, uses English Locale.</p>
     *
     * @param format the text may contains format args
     * @param arg    the arguments
     * @return the formatted text, result of {@link String#format(String, Object...)}
     */
    public static String formatEnglish(String format, Object... arg) {
        return String.format(Locale.ENGLISH, format, arg);
    }

    public static String toLowerCase(String source) {
        // The English locale keeps case mapping the same on every device, avoiding locale-specific
        // rules such as the Turkish dotted i.
        return source == null ? null : source.toLowerCase(Locale.ENGLISH);
    }

    public static String toUpperCase(String source) {
        return source == null ? null : source.toUpperCase(Locale.ENGLISH);
    }

    public static String getLevelString(int level) {
        return "LV " + level;
    }

    public static final String ICON_LEVEL_PREFIX = "icon_level_";
    public static final String DRAWABLE = "drawable";

    /**
     * After clamping, the drawable is looked up by name, so level 12 looks for "icon_level_12".
     * When no such resource exists, levels below 36 fall back to icon_level_1 and higher ones to
     * icon_level_35.
     */
    public static int getLevelIconDrawable(int level) {
        level = getBoundedLevel(level);
        final Application app = MiVipAppDelegate.getApp();
        final String name = ICON_LEVEL_PREFIX + level;
        int id = app.getResources().getIdentifier(name, DRAWABLE, app.getPackageName());
        if (id == 0) {
            id = level < 36 ? R.drawable.icon_level_1 : R.drawable.icon_level_35;
        }

        return id;
    }

    public static int getGradedLevel(int level) {
        level = getBoundedLevel(level);
        // Ceiling division into groups of five: levels 1..5 give 1, level 12 gives (12+4)/5 = 3,
        // and level 40 gives 8.
        return (level + GRADE_LENGTH - 1) / GRADE_LENGTH;
    }

    public static int getBoundedLevel(int level) {
        return Math.min(Math.max(MIN_LEVEL, level), MAX_LEVEL);
    }

    public static boolean isValidLevel(int level) {
        return level >= VipUtils.MIN_LEVEL && level <= VipUtils.MAX_LEVEL;
    }

    public static int getLevelColorId(int level) {
        // Group 8 (levels 36 to 40) reaches the default branch and shares group 7's color.
        final int group = getGradedLevel(level);
        int color;
        switch (group) {
            case 1:
                color = R.color.progress_color_1_blue;
                break;
            case 2:
                color = R.color.progress_color_2_blue;
                break;
            case 3:
                color = R.color.progress_color_3_green;
                break;
            case 4:
                color = R.color.progress_color_4_blue;
                break;
            case 5:
                color = R.color.progress_color_5_purple;
                break;
            case 6:
                color = R.color.progress_color_6_orange;
                break;
            case 7:
            default:
                color = R.color.progress_color_7_blue;
        }

        return color;
    }

    //=== color ===
    public static int getLevelColorValue(Context context, int level) {
        return context.getResources().getColor(getLevelColorId(level));
    }

    public static int getTabColorValue(Context context, int level) {
        return context.getResources().getColor(getTabColorId(level));
    }

    public static int getTabColorId(int level) {
        // The initial value serves groups 7 and 8, whose cases leave it unchanged.
        int color = R.color.tab_color_7;
        final int group = getGradedLevel(level);

        switch (group) {
            case 1:
                color = R.color.tab_color_1;
                break;
            case 2:
                color = R.color.tab_color_2;
                break;
            case 3:
                color = R.color.tab_color_3;
                break;
            case 4:
                color = R.color.tab_color_4;
                break;
            case 5:
                color = R.color.tab_color_5;
                break;
            case 6:
                color = R.color.tab_color_6;
                break;
            case 7:
            case 8:
                break;
            default:
                MvLog.warn(TAG, "input level %s is out of bound", level);
                if (level <= MAX_LEVEL) {
                    color = R.color.tab_color_1;
                }
                break;
        }

        return color;
    }

    //=== user ===
    public static int getUserLevel() {
        final UserInfo userInfo = VipModel.getUserInfo();
        final IndexPageUserInfo iupInfo = VipModel.getIndexPageUserInfo();
        // Takes the higher of the two cached levels, or 0 when neither is loaded.
        return Math.max(userInfo != null ? userInfo.level : 0,
                iupInfo != null ? iupInfo.level : 0);
    }

    public static int getUserLevel(UserInfo newInfo) {
        // A null newInfo counts as level 0, so the cached maximum is returned.
        return Math.max(getUserLevel(), newInfo == null ? 0 : newInfo.level);
    }

    /**
     * The UserInfo id is preferred; the index-page id is used only when that id is 0 or missing,
     * and 0 is returned when neither source has one.
     */
    public static long getUserId() {
        long userId = 0;
        final UserInfo userInfo = VipModel.getUserInfo();
        if (userInfo != null) {
            userId = userInfo.userId;
        }

        if (userId == 0) {
            final IndexPageUserInfo iupInfo = VipModel.getIndexPageUserInfo();
            if (iupInfo != null) {
                userId = iupInfo.userId;
            }
        }

        return userId;
    }

    public static boolean hasValidLevel(UserInfo userInfo) {
        return userInfo != null && userInfo.level >= MIN_LEVEL;
    }

    public static String getExperienceExpression(long currentLevelScore, long currentLevelScoreLimit) {
        // For example, 120 and 500 give "120/500".
        return currentLevelScore + "/" + currentLevelScoreLimit;
    }

    public static boolean isValidAction(ExtInfo extInfo) {
        // Needs an action whose activity field holds data according to ContainerUtil.hasData.
        return extInfo != null && extInfo.action != null
                && ContainerUtil.hasData(extInfo.action.activity);
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first; masking with 0xFF turns byte
     * -1 into 255 and so "ff", and 0x3A gives "3a".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    public static String stringMd5(String source) {
        String md5Result = "";
        if (StringUtils.hasData(source)) {
            // The bytes come from the platform default charset, and the 16-byte digest becomes a
            // 32-character hex string; when StringUtils.hasData rejects the source, the result
            // stays empty.
            byte[] md5Bytes = DigestUtils.get(source.getBytes(), "MD5");
            md5Result = bytesToHex(md5Bytes);
        }

        return md5Result;
    }

    public static boolean hasAccount() {
        return AccountHelper.getAccount() != null;
    }

    static final String ACCOUNT_PACKAGE = "com.xiaomi.account";
    static final String ACCOUNT_WELCOME = ACCOUNT_PACKAGE + ".action.XIAOMI_ACCOUNT_WELCOME";

    /**
     * Opens the account package's welcome action through the shared startActivity path, passing
     * the request code so an Activity caller can receive the login result.
     */
    public static void login(Context ctx, int requestCode) {
        final Intent loginIntent = new Intent(ACCOUNT_WELCOME);
        loginIntent.setPackage(ACCOUNT_PACKAGE);
        startActivity(ctx, loginIntent, true, requestCode);
        MvLog.info(TAG, "start login activity %s", requestCode);
    }

    /**
     * The key is inserted into this pattern unescaped, and the captured value runs up to the next
     * '&' or the end of the string.
     */
    static final String URL_ARG_TAKER = "%s=([^&]+)";

    /**
     * Returns null for a negative or out-of-range index, a null array, or a type that
     * ReflectionUtils does not match to tClass.
     */
    public static <T> T getValue(Object[] args, int index, Class<T> tClass) {
        if (index >= 0 && args != null && args.length > index) {
            final Class<?> type = args[index].getClass();
            if (ReflectionUtils.isTypeMatched(tClass, type)) {
                return ReflectionUtils.convert(args[index], tClass);
            }
        }

        return null;
    }

    /**
     * Entries are rendered as "key: value (class)" and separated by commas, with collections and
     * arrays expanded through Arrays.toString; a null map gives "{}", and the builder is returned
     * so callers can keep appending.
     */
    public static <T1, T2> StringBuilder mapToString(Map<T1, T2> map) {
        final StringBuilder s = new StringBuilder("{");
        if (map != null) {
            final int initLen = s.length();
            for (Map.Entry<T1, T2> e : map.entrySet()) {
                // The separator goes in only once the builder has grown past the opening brace, so
                // the first entry has no leading comma.
                if (s.length() > initLen) {
                    s.append(", ");
                }

                final T2 value = e.getValue();
                final String strVal = value instanceof Collection
                        ? Arrays.toString(((Collection<?>) value).toArray())
                        : value.getClass().isArray()
                            ? Arrays.toString(ReflectionUtils.toObjectArray(value))
                            : value.toString();
                s.append(e.getKey())
                        .append(": ")
                        .append(strVal)
                        .append(" (").append(value.getClass()).append(")");
            }
        }

        s.append("}");
        return s;
    }

    public static String takeUrlArg(String url, String key) {
        // Only the first match is used, and its value is URL-decoded; for example, "a?id=5&x=1"
        // with key "id" gives "5", and an absent key gives "".
        Matcher m = Pattern.compile(formatEnglish(URL_ARG_TAKER, key)).matcher(url);
        return m.find() ? urlDecode(m.group(1)) : "";
    }

    public static String urlDecode(String url) {
        String result;
        try {
            // URLDecoder also turns '+' into a space and %XX escapes into UTF-8 characters.
            result = URLDecoder.decode(url, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            MvLog.debug(TAG, "urlDecode failed, data = %s, %s", url, e);
            result = "";
        }

        return result;
    }

    public static String getCurVersionName() {
        PackageInfo packageInfo = getPackageInfo(MiVipAppDelegate.getApp().getPackageName());
        return packageInfo.versionName;
    }

    static final String ALPHA_PREFIX = "alpha";

    public static boolean isAlphaVersion(String versionName) {
        // The prefix check is case-sensitive, so "Alpha1" is not treated as an alpha version.
        return StringUtils.hasData(versionName) && versionName.startsWith(ALPHA_PREFIX);
    }

    public static boolean isAlphaVersion() {
        return isAlphaVersion(getCurVersionName());
    }

    public static String removeQueryString(String urlName) {
        if (!StringUtils.isEmpty(urlName)) {
            // Cuts at the first '?'; the index must be above 0, so a string that starts with '?'
            // comes back unchanged, as do null and empty input.
            final int index = urlName.indexOf("?");
            if (index > 0) {
                urlName = urlName.substring(0, index);
            }
        }
        return urlName;
    }
}
