/*
 * Tracks the source that opened the app, taken from the originalSource intent extra, and uses it
 * to prefix statistics ref strings. The last seen source sits in a static volatile field shared
 * across threads. getSourceParam overwrites it whenever an intent carries a source, while
 * setRequestSourceIfNull only fills it when it is empty. addSourcePrefixIfNeed then joins source
 * and ref as source-ref.
 */
package com.xiaomi.vip.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.ui.ActivityInterface;

public class SourceStatisticsHelper {

    public static final String REF_SUFFIX = "Empty";
    public static final String REF_PREFIX = "UnknownSource";
    private static volatile String sSource;

    private SourceStatisticsHelper() {
    }


    public static  String getLastRequestSource() {
        return sSource;
    }

    public static  void setRequestSourceIfNull(String source) {
        // Keeps the source already set; a later call takes effect only while the stored value is
        // null or empty.
        if(StringUtils.isEmpty(sSource)) {
            sSource = source;
        }
    }

    public static String getSourceParam(Context sourceActivity) {
        Intent intent = null;
        // A context that is not an Activity falls back to the app's top activity; with neither,
        // intent stays null.
        if(sourceActivity instanceof Activity) {
            intent = ((Activity)sourceActivity).getIntent();
        } else {
            ActivityInterface appTopAct = VipModel.getAppTopAct();
            if(appTopAct != null) {
                intent = appTopAct.getIntent();
            }
        }
        String source = IntentParser.getStringParam(intent, "originalSource");
        // An empty source leaves the stored value unchanged but is still returned to the caller.
        if(StringUtils.hasData(source)) {
            sSource = source;
        }
        return source;
    }

    public static String addSourcePrefixIfNeed(String ref) {
        return addSourcePrefixIfNeed(getLastRequestSource(), ref);
    }

    public static String addSourcePrefixIfNeed(String source, String ref) {
        source = StringUtils.isEmpty(source) ? getLastRequestSource() : source;

        // A ref that already contains a dash counts as prefixed and is returned as is, e.g.
        // home-banner. Otherwise source vipShortcut with ref banner gives vipShortcut-banner, and
        // no source with no ref gives UnknownSource-Empty.
        if (StringUtils.isEmpty(ref) || !ref.contains("-")) {
            if (StringUtils.isEmpty(ref)) {
                ref = REF_SUFFIX;
            }
            if (StringUtils.isEmpty(source)) {
                source = REF_PREFIX;
            }
            return source + "-" + ref;
        } else {
            return ref;
        }
    }
}
