/*
 * Puts plain text with a label on the system clipboard through the ClipboardManager service, which
 * it fetches from the given context.
 */
package com.xiaomi.vip.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtils {

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipMgr = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipMgr.setPrimaryClip(clip);
    }
}
