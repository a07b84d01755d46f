/*
 * Builds the dialog from a NoticeResult and shows it on the given activity. create drops any
 * earlier dialog, fills the title and button from the result's ext fields or the default strings,
 * and adds one inflated row per notice. show then displays the dialog only while the activity is
 * alive. Each row's icon and banner load through one image loader, and the text gets a clickable
 * link span when the notice has extra link info. A banner tap opens its target through TaskUtils.
 */
package com.xiaomi.vip.ui.notice;

import android.app.Dialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.protocol.NoticeInfo;
import com.xiaomi.vip.protocol.NoticeResult;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.widget.LinkSpan;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.UiUtils;

/**
 * The system notice dialog: a title, one row per notice (icon, text with an optional link, and a
 * banner) and a button that closes it.
 */
public class NoticeDialog {

    private BaseActivity mActivity;
    private Dialog mDialog;
    /**
     * Shared by all rows of every dialog this object makes.
     */
    private SimpleImageLoader mImageLoader = new SimpleImageLoader();

    public NoticeDialog(BaseActivity activity) {
        mActivity = activity;
    }

    public NoticeDialog create(NoticeResult notice) {
        // Repeated create calls dismiss the old dialog first, so it does not stay on screen behind
        // the new one.
        UiUtils.dismissDialogSafe(mDialog);
        mDialog = new Dialog(mActivity, R.style.Dialog_No_Border_Transparent);
        mDialog.setContentView(R.layout.dialog_notice);
        TextView title = (TextView) mDialog.findViewById(R.id.title_layout);
        TextView ok = (TextView) mDialog.findViewById(R.id.ok_btn);
        // Defaults are set first and replaced only by non-empty ext values, so missing or blank
        // server text falls back to them.
        title.setText(mActivity.getString(R.string.attention));
        ok.setText(mActivity.getString(R.string.got_it));
        if (notice.ext != null) {
            if (ContainerUtil.hasData(notice.ext.title)) {
                title.setText(notice.ext.title);
            }
            if (ContainerUtil.hasData(notice.ext.okBtnText)) {
                ok.setText(notice.ext.okBtnText);
            }
        }
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        ViewGroup content = (ViewGroup) mDialog.findViewById(R.id.content_layout);
        // A null notices list gives a dialog with only the title and the button.
        if (notice.notices != null) {
            for (NoticeInfo info : notice.notices) {
                content.addView(createItem(content, info));
            }
        }
        return this;
    }

    private View createItem(ViewGroup parent, final NoticeInfo info) {
        View item = mActivity.getLayoutInflater().inflate(R.layout.notice_item_layout, parent, false);
        ImageView icon = (ImageView) item.findViewById(R.id.icon);
        if (ContainerUtil.hasData(info.iconUrl)) {
            mImageLoader.load(info.iconUrl, icon);
        } else {
            // GONE rather than INVISIBLE, so a row without an icon URL leaves no room for it.
            icon.setVisibility(View.GONE);
        }
        // A null content starts the text empty, and any link text is appended after it.
        SpannableStringBuilder text = new SpannableStringBuilder(info.content == null ? "" : info.content);
        if (info.extInfo != null && !info.extInfo.isEmpty()) {
            int start = text.length();
            text.append(info.extInfo.plainText);
            // The span covers only the appended link text; the LinkMovementMethod set below is
            // what makes it respond to taps.
            text.setSpan(new LinkSpan(mActivity, info.extInfo), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView textView = (TextView) item.findViewById(R.id.text);
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        ImageView banner = (ImageView) item.findViewById(R.id.image);
        if (info.banner != null && ContainerUtil.hasData(info.banner.imageUrl)) {
            mImageLoader.load(info.banner.imageUrl, banner);
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskUtils.startAppOrWeb(mActivity, info.banner, false);
                }
            });
        } else {
            // With no banner or no image URL, the banner is hidden and gets no click handler.
            banner.setVisibility(View.GONE);
        }
        return item;
    }

    /**
     * Shows the dialog last made by create; nothing before the first create.
     */
    public void show() {
        if (mDialog != null && !mActivity.isActivityDestroyed()) {
            mDialog.show();
        }
    }

}
