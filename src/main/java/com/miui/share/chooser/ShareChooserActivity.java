/*
 * Hosts the share chooser as its own activity: onCreate reads a config bundle and the share intent
 * from its launching intent and hands both to ShareChooserManager to show the dialog. It keeps
 * both values so the dialog can rebuild its list later, and it closes once an authorization result
 * has come back.
 */
package com.miui.share.chooser;

import android.content.Intent;
import android.os.Bundle;

import com.miui.share.AuthResultManager;

import java.util.ArrayList;

import miui.app.Activity;

public class ShareChooserActivity extends Activity {
    private Bundle mShareConfig;
    private Intent mShareIntent;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mShareConfig = getIntent().getBundleExtra("com.miui.share.extra.config");
        mShareIntent = (Intent) getIntent().getParcelableExtra("com.miui.share.extra.intent");
        ShareChooserManager.showShareChooserDialog(this, mShareIntent, mShareConfig);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Arrives after a share target started another activity for authorization; the result is
     * passed to AuthResultManager and the chooser activity then finishes, whatever the request or
     * result code.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AuthResultManager.getInstance().handleAuthResult(requestCode, resultCode, data);
        finish();
    }

    /**
     * The dialog calls this when installed packages change, so the rebuilt list uses the same
     * intent and config as the first one.
     */
    public ArrayList<ShareInfo> prepareShareList() {
        return ShareChooserManager.prepareShareList(this, mShareIntent, mShareConfig);
    }
}
