/*
 * Resolves display text for traffic pieces elements and shows the related dialogs. Text is looked
 * up in order: the element's own data, then the suite's clientExtension, then a string resource.
 * So each disabled-exchange toast gets a non-empty message and title even when the server data
 * leaves them out. A locked element, with unlockLevel above zero, takes precedence over one
 * flagged grey when choosing which toast to show.
 */
package com.xiaomi.vip.utils;

import android.content.Context;
import android.content.DialogInterface;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.BasicPromptExtInfo;
import com.xiaomi.vip.protocol.TaskExtInfo;
import com.xiaomi.vip.protocol.TrafficPiecesElemInfo;
import com.xiaomi.vip.protocol.TrafficPiecesExtInfo;
import com.xiaomi.vip.protocol.TrafficPiecesSuite;
import com.xiaomi.vip.ui.trafficmall.TrafficDialog;

/**
 * Helpers for traffic pieces elements and their dialogs.
 */
public class TrafficPiecesUtils {

    private TrafficPiecesUtils() {
        MvLog.debug(this, "Not to be constructed.");
    }

    /**
     * get unit of pieces
     * @param piscesElem pieces element
     * @param suite root
     * @return pieces unit
     */
    public static String getPiecesUnit(TrafficPiecesElemInfo piscesElem, TrafficPiecesSuite suite) {
        String unit = piscesElem.getPiscesUnit();
        TrafficPiecesExtInfo extension = suite.clientExtension;
        // An empty element unit falls back to the suite extension's unit, or to an empty string
        // when the suite has no extension. The extension's unit itself is returned as is.
        if (!ContainerUtil.hasData(unit)) {
            if (extension == null) {
                unit = "";
            } else {
                unit = extension.piscesUnit;
            }
        }
        return unit;
    }

    /**
     * The task is locked when unlock level > 0
     */
    public static boolean isLocked(TrafficPiecesElemInfo elemInfo) {
        return elemInfo.unlockLevel > 0;
    }

    public static boolean isNotEnoughPiscesForExchange(TrafficPiecesElemInfo elemInfo) {
        // Reads the grey flag directly; nothing here compares piece counts.
        return elemInfo.grey;
    }

    /**
     * Show a toast dialog
     */
    public static void showToastDialog(Context context,
                                       String title, String message, String btnText) {
        TrafficDialog dialog = new TrafficDialog();
        dialog.show(context, title, message, btnText);
    }

    public static void showExchangeSuccessDialog(final Context context,
                                                 String title, final BasicPromptExtInfo pExt) {
        TrafficDialog dialog = new TrafficDialog();
        // Passed along with the link button text; it starts the app or web target described by
        // pExt.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                TaskUtils.startAppOrWeb(context, pExt);
            }
        };

        String message = pExt.message;
        // An empty server message falls back to the exchange_success string.
        if (ContainerUtil.isEmpty(message)) {
            message = MiVipAppDelegate.getApp().getString(R.string.exchange_success);
        }
        dialog.show(context, title,
                message, pExt.positiveBtnText,
                pExt.linkBtnText, listener);
    }

    /**
     * Show toast dialog while you clicked a locked or grey button
     */
    public static void showDisabledExchangeToast(Context context,
                                                 TrafficPiecesSuite trafficPiecesSuite,
                                                 TrafficPiecesElemInfo trafficPiecesElemInfo) {
        // Checked before grey, so an element that is both locked and grey gets the locked toast.
        // If the element is neither locked nor grey, no dialog is shown.
        if (isLocked(trafficPiecesElemInfo)) {
            TaskExtInfo attributes = trafficPiecesElemInfo.getAttributes();
            String lockedTitle = null;
            String lockedToast = null;
            String btnText = null;

            if (attributes != null) {
                lockedTitle = attributes.lockedTitle;
                lockedToast = attributes.lockedToast;
                btnText = attributes.toastBtnText;
            }

            // Suite-level text is used only when the element attributes give none.
            if (ContainerUtil.isEmpty(lockedToast)) {
                TrafficPiecesExtInfo ext = trafficPiecesSuite.clientExtension;
                lockedToast = ext != null && ContainerUtil.hasData(ext.lockedToast) ? ext.lockedToast : null;
            }

            if (ContainerUtil.isEmpty(lockedToast)) {
                // The last fallback formats the element's unlock level into the resource string,
                // e.g. unlockLevel 3 fills the placeholder with 3.
                lockedToast = context.getString(R.string.unlock_at_level_x, trafficPiecesElemInfo.unlockLevel);
            }

            if (ContainerUtil.isEmpty(lockedTitle)) {
                lockedTitle = context.getString(R.string.exchange_toast);
            }

            // btnText comes only from the element attributes and may be null here.
            showToastDialog(context, lockedTitle, lockedToast, btnText);
        } else if (isNotEnoughPiscesForExchange(trafficPiecesElemInfo)) {
            TaskExtInfo attributes = trafficPiecesElemInfo.getAttributes();
            String grayTitle = null;
            String grayToast = null;
            String btnText = null;

            if (attributes != null) {
                grayTitle = attributes.grayTitle;
                grayToast = attributes.grayToast;
                btnText = attributes.toastBtnText;
            }

            // Same fallback chain as the locked case, ending in the not_enough_pisces string.
            if (ContainerUtil.isEmpty(grayToast)) {
                TrafficPiecesExtInfo ext = trafficPiecesSuite.clientExtension;
                grayToast = ext != null && ContainerUtil.hasData(ext.grayToast) ? ext.grayToast : null;
            }

            if (ContainerUtil.isEmpty(grayToast)) {
                grayToast = context.getString(R.string.not_enough_pisces);
            }

            if (ContainerUtil.isEmpty(grayTitle)) {
                grayTitle = context.getString(R.string.exchange_toast);
            }

            showToastDialog(context, grayTitle, grayToast, btnText);
        }
    }

}
