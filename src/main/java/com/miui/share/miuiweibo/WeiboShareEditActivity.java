/*
 * Editor screen for a Weibo share. It fills the base editor with the share text and endnote from
 * the launching intent and, when share is tapped, posts through MiuiServerShare and closes. With
 * no extras it finishes at once and sets no listener.
 */
package com.miui.share.miuiweibo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.miui.share.BaseShareEditActivity;
import com.miui.share.R;
import com.miui.share.ShareUtils;

public class WeiboShareEditActivity extends BaseShareEditActivity {

    private static final String TAG = "MiuiShare";

    public static final String EXTRA_ENDNOTE = "extra_endnote";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final Bundle extras = intent.getExtras();

        if (extras == null || extras.isEmpty()) {
            finish();
        } else {
            setShareText(extras.getString("com.miui.share.extra.server_share_text"));
            setEndnoteText(extras.getString(EXTRA_ENDNOTE));

            final WeiboShareEditActivity activity = this;

            setShareClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Without a connection the screen stays open and only a toast is shown.
                    if (!ShareUtils.isConnected(activity)) {
                        ShareUtils.showToast(activity, getString(R.string.miuishare_no_network),
                                Toast.LENGTH_SHORT);
                    } else {
                        String appendText = extras.getString("com.miui.share.extra.server_share_append_text");
                        // Append text goes after the edited text, so an edited "Hi" plus " #tag"
                        // sends "Hi #tag".
                        String shareText = appendText == null ? getShareText() : getShareText() + appendText;
                        // The whole launching intent goes along so share can read its type, URL
                        // and template extras. finish runs right away while the request continues
                        // on its background task.
                        MiuiServerShare.asyncShareContent(activity, shareText, getIntent());
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.miuishare_weibo_title);
    }
}
