/*
 * Shows a confirmation dialog for a traffic exchange, filling the placeholders PISCES,
 * SERVICEPROVIDER, QUANTITY and PHONENUMBER from a TrafficPiecesElemInfo and a PhoneNumberInfo.
 * show first checks with canReplace that each placeholder in the message template has data. It
 * then builds either a TextView from the message template via getMessage and TaggedTextParser, or,
 * when an HTML template is given, a WebView whose page is filled in by injected JavaScript once
 * loading finishes. The mDialog field holds the dialog on screen, and each show call dismisses the
 * previous one first. Button clicks go to an OnExchangeClickListener if one was set.
 */
package com.xiaomi.vip.ui.trafficmall;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.PhoneNumberInfo;
import com.xiaomi.vip.protocol.TrafficPiecesElemInfo;
import com.xiaomi.vip.ui.textutils.TaggedTextParser;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.ScreenUtils;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.util.Locale;

import miui.app.Activity;
import miui.app.AlertDialog;

public class ExchangeDialog {

    /**
     * Placeholder tokens, replaced literally wherever they occur in the template.
     */
    private static final String SERVICEPROVIDER = "SERVICEPROVIDER";
    private static final String PISCES = "PISCES";
    private static final String QUANTITY = "QUANTITY";
    private static final String PHONENUMBER = "PHONENUMBER";

    /**
     * The four %s slots take provider, quantity, price and phone number in that order. Each one is
     * written into a single-quoted JS string and set as the textContent of the element with that
     * id, so the HTML template must contain those ids.
     */
    private static final String FILL_DATA_JS_FORMAT = "javascript:(function() {document.getElementById(\"provider\").textContent = '%s';document.getElementById(\"quantity\").textContent = '%s';document.getElementById(\"price\").textContent = '%s';document.getElementById(\"phonenumber\").textContent = '%s';})();";
    private static final String HIDE_PHONE_JS_STRING = "javascript:(function() {document.getElementById(\"phonecontainer\").style.display=\"none\";})();";

    /**
     * The dialog currently shown, or null.
     */
    private Dialog mDialog;
    private OnExchangeClickListener mOnExchangeClickListener;

    public void setOnExchangeClickListener(OnExchangeClickListener onExchangeClickListener) {
        mOnExchangeClickListener = onExchangeClickListener;
    }

    /**
     * setTextSize takes sp, so the text_size_1 pixel dimension is converted back to sp.
     */
    private View getNativeView(Activity activity, TrafficPiecesElemInfo trafficPiecesElemInfo,
                               String template, PhoneNumberInfo phoneNumber) {
        String rawMessage = getMessage(template, trafficPiecesElemInfo, phoneNumber);
        Spannable message = TaggedTextParser.parseTaggedText(activity, rawMessage);
        TextView textView = new TextView(activity);
        textView.setText(message);
        textView.setTextSize(ScreenUtils.pxToSp(activity,
                activity.getResources().getDimension(R.dimen.text_size_1)));
        return textView;
    }

    /**
     * All four values are computed here and captured by the WebViewClient. Unlike the native view,
     * the price gets a "- " prefix.
     */
    private View getHtmlView(Activity activity, TrafficPiecesElemInfo trafficPiecesElemInfo,
                             String htmlTemplate, PhoneNumberInfo phoneNumberInfo) {
        String provider = getServiceProviderName(phoneNumberInfo);
        String quantity = getTrafficQuantity(trafficPiecesElemInfo);
        String price = "- " + getPisces(trafficPiecesElemInfo);
        String phoneNumber = getPhoneNumber(phoneNumberInfo);

        FrameLayout frameLayout = new FrameLayout(activity);
        WebView webView = new WebView(activity);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient() {

            private void fillData(WebView webView) {
                // Every value goes through escapeJsString, so quotes or backslashes in the data
                // cannot end the JS string literal.
                String fillDataJsString = VipUtils.formatEnglish(FILL_DATA_JS_FORMAT,
                        escapeJsString(provider), escapeJsString(quantity),
                        escapeJsString(price), escapeJsString(phoneNumber));
                webView.loadUrl(fillDataJsString);
            }

            private void checkAndHidePhone(WebView webView) {
                // 手机号设置为空时不显示其输入框
                if (TextUtils.isEmpty(phoneNumber)) {
                    webView.loadUrl(HIDE_PHONE_JS_STRING);
                }
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                // Both scripts run only after the page has loaded, since the elements they look up
                // exist only then; the fill runs before the hide.
                fillData(webView);
                checkAndHidePhone(webView);
            }


        });

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be enabled for the javascript: URLs in the client to run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webView.loadDataWithBaseURL(null, htmlTemplate, "text/html", "UTF-8", null);
        // The WebView's height is fixed by exchange_dialog_height; its width fills the frame.
        frameLayout.addView(webView, FrameLayout.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.exchange_dialog_height));
        return frameLayout;
    }

    public void show(Activity activity, TrafficPiecesElemInfo trafficPiecesElemInfo,
                     TrafficToExperienceExchanger.ExchangeMessageInfo exchangeInfo, PhoneNumberInfo phoneNumber,
                     boolean showPreviousButton) {
        // Any earlier dialog is dismissed first, so even when validation below fails, nothing
        // stays on screen.
        dismiss();
        Resources resources = MiVipAppDelegate.getApp().getResources();

        String exchangeTitle = exchangeInfo.title;
        String exchangeTemplate = exchangeInfo.messageTemplate;
        String htmlTemplate = exchangeInfo.htmlTemplate;
        // Empty button texts from exchangeInfo fall back to the app's confirm and previous
        // strings.
        String positiveBtnText = ContainerUtil.isEmpty(exchangeInfo.positiveBtnText) ?
                resources.getString(R.string.button_confirm) : exchangeInfo.positiveBtnText;
        String neutralBtnText = ContainerUtil.isEmpty(exchangeInfo.neutralBtnText) ?
                resources.getString(R.string.button_previous) : exchangeInfo.neutralBtnText;

        // Validation uses the message template even when the HTML template is what gets shown. If
        // a placeholder in it has no data, the error is logged and no dialog appears.
        if (!canReplace(exchangeTemplate, trafficPiecesElemInfo, phoneNumber)) {
            MvLog.error(this, "config error : template=%s , traffic pisces elem info=%s, phoneNum=%s",
                    exchangeTemplate, trafficPiecesElemInfo, phoneNumber);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view;
        if (TextUtils.isEmpty(htmlTemplate)) {
            view = getNativeView(activity, trafficPiecesElemInfo, exchangeTemplate, phoneNumber);
        } else {
            view = getHtmlView(activity, trafficPiecesElemInfo, htmlTemplate, phoneNumber);
        }

        builder.setTitle(exchangeTitle)
                .setCancelable(true)
                .setView(view)
                .setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mOnExchangeClickListener != null) {
                            mOnExchangeClickListener.onOK();
                        }
                    }
                });
        // The neutral button is added only on request; it notifies the listener and then dismisses
        // through this object, which also clears mDialog.
        if (showPreviousButton) {
            builder.setNeutralButton(neutralBtnText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mOnExchangeClickListener != null) {
                        mOnExchangeClickListener.onGoToPreviousStep();
                    }
                    dismiss();

                }
            });
        }

        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * Clears the field, so a second call does nothing.
     */
    private void dismiss() {
        if (mDialog != null) {
            UiUtils.dismissDialogSafe(mDialog);
            mDialog = null;
        }
    }

    /**
     * True only if the template has data and each placeholder it contains resolves to a value with
     * data; e.g. a template containing PHONENUMBER fails when phoneNum has none. Short-circuiting
     * means the info objects are read only for placeholders that are present.
     */
    public static boolean canReplace(String template, TrafficPiecesElemInfo trafficPiecesElemInfo,
                                     PhoneNumberInfo phoneNumber) {
        return ContainerUtil.hasData(template)
                && (!template.contains(PISCES) || ContainerUtil.hasData(getPisces(trafficPiecesElemInfo)))
                && (!template.contains(SERVICEPROVIDER) || ContainerUtil.hasData(getServiceProviderName(phoneNumber)))
                && (!template.contains(QUANTITY) || ContainerUtil.hasData(getTrafficQuantity(trafficPiecesElemInfo)))
                && (!template.contains(PHONENUMBER) || ContainerUtil.hasData(getPhoneNumber(phoneNumber)));
    }

    /**
     * Replaces every occurrence of each placeholder, and a null provider or phone becomes empty
     * text. Unlike canReplace, this reads both info objects unconditionally.
     */
    public static String getMessage(String template, TrafficPiecesElemInfo trafficPiecesElemInfo,
                                    PhoneNumberInfo phoneNumber) {
        return template
                .replace(PISCES, getPisces(trafficPiecesElemInfo))
                .replace(SERVICEPROVIDER, returnDefaultIfNull(getServiceProviderName(phoneNumber), ""))
                .replace(QUANTITY, getTrafficQuantity(trafficPiecesElemInfo))
                .replace(PHONENUMBER, returnDefaultIfNull(getPhoneNumber(phoneNumber), ""));
    }


    /**
     * The count followed by the unit; a null unit leaves just the count.
     */
    static String getPisces(TrafficPiecesElemInfo trafficPiecesElemInfo) {
        return trafficPiecesElemInfo.piscesCount
                + returnDefaultIfNull(trafficPiecesElemInfo.getPiscesUnit(), "");
    }


    /**
     * The quantity followed by its unit, defaulting to M; e.g. 500 with a null unit gives "500M".
     */
    static String getTrafficQuantity(TrafficPiecesElemInfo trafficPiecesElemInfo) {
        return trafficPiecesElemInfo.getQuantity()
                + returnDefaultIfNull(trafficPiecesElemInfo.getUnit(), "M");
    }

    static String returnDefaultIfNull(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Prefers spName when it has data and otherwise falls back to phoneType.
     */
    static String getServiceProviderName(PhoneNumberInfo phoneNumberInfo) {
        return ContainerUtil.hasData(phoneNumberInfo.spName) ? phoneNumberInfo.spName : phoneNumberInfo.phoneType;
    }

    static String getPhoneNumber(PhoneNumberInfo phoneNumberInfo) {
        return phoneNumberInfo.phoneNum;
    }

    public interface OnExchangeClickListener {
        // "确定"按钮被点击后回调
        void onOK();

        // "上一步"按钮被点击后回调
        void onGoToPreviousStep();
    }

}
