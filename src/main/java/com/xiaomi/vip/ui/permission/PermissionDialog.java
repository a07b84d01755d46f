/*
 * Shows a consent dialog whose message comes from the server config or a built-in string, with
 * tappable links. The positive button serialises a Permission with both flags true into a
 * VipDataPref named by the listener, under the listener's permission key, and then calls
 * onPermissionGranted. The negative button only closes the dialog and stores nothing. So the
 * listener decides both where the answer is stored and what runs after consent.
 */
package com.xiaomi.vip.ui.permission;

import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.data.VipDataPref;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.LinkExtInfo;
import com.xiaomi.vip.protocol.PermissionResult;
import com.xiaomi.vip.protocol.SysConfig;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.widget.LinkSpan;

import miui.app.AlertDialog;

/**
 * Asks the user to consent before a feature that records phone usage. Consent is stored as a
 * granted, permanent {@link Permission} under the listener's preference and key.
 */
public class PermissionDialog {

    public interface PermissionListener {
        String getPrefName();

        String getPermission();

        void onPermissionGranted();
    }

    private BaseActivity mActivity;
    private PermissionListener mListener;

    public PermissionDialog(BaseActivity activity, PermissionListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public void show() {
        // Inflated with no parent, because the dialog takes it as its custom view.
        View view = mActivity.getLayoutInflater().inflate(R.layout.permission_message_layout, null);
        TextView message = (TextView) view.findViewById(R.id.text);
        message.setText(buildMessage());
        // Needed so the LinkSpan parts of the message respond to taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getString(R.string.statement_title))
                .setView(view)
                .setPositiveButton(mActivity.getString(R.string.consent_and_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Permission permission = new Permission();
                        permission.isGranted = true;
                        permission.isPermanent = true;
                        // Saved before the callback runs, so code in onPermissionGranted that
                        // reads the preference already sees consent.
                        new VipDataPref(mListener.getPrefName()).setString(mListener.getPermission(), JsonParser.toJson(permission));
                        mListener.onPermissionGranted();
                    }
                })
                .setNegativeButton(mActivity.getString(R.string.statement_ignore), null)
                .show();
    }

    /**
     * The server's statement and links when the config has them, else the built-in text.
     */
    private CharSequence buildMessage() {
        SysConfig config = VipModel.getSysConfig();
        PermissionResult result = config != null ? config.permission : null;
        // A missing config, a missing permission section or a result without data all give the
        // built-in text.
        if (result == null || !result.hasData()) {
            return mActivity.getString(R.string.statement_message);
        }
        SpannableStringBuilder text = new SpannableStringBuilder(result.statement);
        if (result.hasLinks()) {
            for (LinkExtInfo link : result.links) {
                // Null or empty links are skipped; each kept link goes on its own line, with a
                // span over only its text.
                if (link != null && !link.isEmpty()) {
                    text.append('\n');
                    int start = text.length();
                    text.append(link.plainText);
                    text.setSpan(new LinkSpan(mActivity, link), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return text;
    }
}
