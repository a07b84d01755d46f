/*
 * Runs a share that was handed over through intent extras. onCreate reads the share flag, config
 * bundle and target intent, and passes them to ShareDelegateManager.share with itself as the host
 * activity. A result that later comes back to it goes to AuthResultManager, and then the activity
 * finishes.
 */
package com.miui.share;

import android.content.Intent;
import android.os.Bundle;

import miui.app.Activity;

public class AuthActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing flag extra falls back to SHARE_FLAG_DEFAULT, which is 0.
        int flag = getIntent().getIntExtra(ShareIntent.EXTRA_SHARE_FLAG, ShareType.SHARE_FLAG_DEFAULT);
        Bundle config = getIntent().getBundleExtra(ShareIntent.EXTRA_SHARE_CONFIG);
        Intent shareIntent = getIntent().getParcelableExtra(ShareIntent.EXTRA_SHARE_INTENT);

        ShareDelegateManager.share(flag, this, config, shareIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AuthResultManager.getInstance().handleAuthResult(requestCode, resultCode, data);
        // Finishes after the first result whatever its request code, even if no listener matched
        // it.
        finish();
    }
}
