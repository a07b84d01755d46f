/*
 * Builds the script injected into a WebView. JS_CODE is a format string whose %s takes the API
 * definitions; it wraps them in an object published as window.XiaomiVipApp. DIALOG_BUILDER appends
 * a global DialogBuilder, made by serializing a default JsDialogBuilder, whose create() returns
 * that object as a JSON string.
 */
package com.xiaomi.vip.ui;

import com.xiaomi.vip.protocol.JsonParser;

public class JsConstants {

    static final String DIALOG_BUILDER =
            "var DialogBuilder = " + JsonParser.toJson(new JsDialogBuilder()) +
            ";DialogBuilder.create = function() {" +
            "   return JSON.stringify(DialogBuilder);" +
            "};";

    /**
     * JS code to be injected into the WebView; %s takes the API definitions.
     */
    static final String JS_CODE = "(function(global){" +
            "console.log(\"XiaomiVipApp initializing...\");" +
            "var vipApp = {};" +
            "%s" +
            "global.XiaomiVipApp = vipApp;" +
            "XiaomiVipApp.worker = null; " +
            "console.log(\"XiaomiVipApp initialized\");" +
            "})(window);" + DIALOG_BUILDER;

}
