/*
 * Drives each share path of the library under Robolectric, with a bare Activity as the host. Each
 * test checks what a path hands on: WeChat SDK requests recorded in WXAPIFactory.SENT, intents
 * started by the host or by an intermediate screen, toasts, and requests seen by the test backend.
 * setUp builds one config Bundle of ids, keys and scope. A share then starts either through
 * chooser(), which opens the chooser dialog for a list of flags, or through direct(), which shares
 * straight to one flag. started() takes the resulting intent off the host's queue so that the test
 * can build the next activity from it by hand. Packages are registered per test with install(),
 * because the chooser's list depends on what is installed.
 */
package com.miui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.GridView;

import com.miui.share.chooser.ShareChooserActivity;
import com.miui.share.chooser.ShareInfo;
import com.miui.share.miuiweibo.WeiboShareEditActivity;
import com.miui.share.weibo.WeiboShareActivity;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Each share target through the library's own classes, the way an app calls it (the library needs
 * nothing of the app's Application).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MiuiShareTest {
    private Context mApp;
    private Activity mHost;
    private Bundle mConfig;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Built through setup(), so the host is created, started and resumed before any share
        // starts from it.
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
        mConfig = new Bundle();
        // Every share in a test reads this one Bundle; chooser() writes the component list into it
        // just before the chooser opens.
        mConfig.putString(ShareConstants.SHARE_CONFIG_KEY_WECHAT_APP_ID, "wx-app");
        mConfig.putString(ShareConstants.SHARE_CONFIG_KEY_WEIBO_APP_KEY, "weibo-key");
        mConfig.putString(ShareConstants.SHARE_CONFIG_KEY_WEIBO_REDIRECT_URL, "http://redirect.example/");
        mConfig.putString(ShareConstants.SHARE_CONFIG_KEY_WEIBO_SCOPE, "all");
        // SENT is static and keeps requests from earlier tests unless it is cleared. The tests
        // read it by index, so index 0 must be this test's first request.
        WXAPIFactory.SENT.clear();
    }

    /**
     * Registers the package only with the shadow package manager: it shows as installed, but
     * nothing in it can run.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    /**
     * A plain-text ACTION_SEND such as an app would pass in; callers chain further extras onto the
     * returned intent.
     */
    private static Intent text(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /** Next started activity (of any activity) whose class or package is the given name. */
    private Intent started(String name) {
        Intent i;
        // Drains the host's started-activity queue. Every intent before the match is consumed and
        // lost, so a test that expects several intents must ask for them in the order they were
        // started.
        while ((i = shadowOf(mHost).getNextStartedActivity()) != null) {
            String cls = i.getComponent() == null ? null : i.getComponent().getClassName();
            // Matches on component class, target package or action, so one helper finds
            // ShareChooserActivity by class, an intent aimed at a package by package, and the
            // system chooser by ACTION_CHOOSER.
            if (name.equals(cls) || name.equals(i.getPackage()) || name.equals(i.getAction())) {
                return i;
            }
        }
        // Returns null once the queue runs dry; tests assert null to show that nothing was
        // started.
        return null;
    }

    /** Opens the chooser for these flags and returns its grid. */
    private GridView chooser(Intent shareIntent, int... flags) {
        // The list is an int array of share flags. It stays in mConfig, so later shares in the
        // same test see the last list written.
        mConfig.putIntArray(ShareConstants.SHARE_CONFIG_KEY_SHARE_COMPONENT_LIST, flags);
        MiuiShare.showShareChooser(mHost, shareIntent, mConfig);
        // The library only asks the host to start ShareChooserActivity and Robolectric does not
        // launch it, so the test builds the activity from the intent that was started.
        Activity chooser = Robolectric.buildActivity(ShareChooserActivity.class,
                started(ShareChooserActivity.class.getName())).setup().get();
        // The dialog fragment tagged "share_chooser" can appear after setup returns, so the test
        // waits for it before looking it up.
        TestHost.waitFor(() -> chooser.getFragmentManager().findFragmentByTag("share_chooser") != null, 2000);
        DialogFragment dlg = (DialogFragment) chooser.getFragmentManager().findFragmentByTag("share_chooser");
        // The grid lives in the dialog's window, not in the activity's view tree, so it is found
        // through getDialog().
        return (GridView) dlg.getDialog().findViewById(R.id.share_gird);
    }

    /**
     * Reads each adapter item as a ShareInfo and collects its flag in grid order; in these tests
     * the trailing "more" entry shows up as flag 0.
     */
    private static List<Integer> flags(GridView grid) {
        List<Integer> flags = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            flags.add(((ShareInfo) grid.getAdapter().getItem(i)).flag);
        }
        return flags;
    }

    /**
     * Shares straight to one flag, without the chooser. It expects the library to have started
     * AuthActivity, builds that activity from the started intent and returns it, so callers can
     * check whether it finished.
     */
    private Activity direct(Intent shareIntent, int flag) {
        new MiuiShare().share(mHost, shareIntent, mConfig, flag);
        return Robolectric.buildActivity(AuthActivity.class, started(AuthActivity.class.getName())).setup().get();
    }

    @Test
    public void chooserListsInstalledTargetsAndWechatSessionGetsText() {
        install("com.tencent.mm");
        // Four flags are requested but only com.tencent.mm is installed, so only the first two
        // remain, followed by the trailing 0 entry.
        GridView grid = chooser(text("hello"), 65538, 65794, 65539, 196611);
        // Weibo is not installed: its entries are left out; "more" comes last
        assertEquals(List.of(65538, 65794, 0), flags(grid));
        // the list follows the packages the host has
        install("com.sina.weibo");
        // Installing alone changes nothing on screen: the chooser updates its list when it hears
        // ACTION_PACKAGE_ADDED, so the test sends that broadcast by hand.
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.sina.weibo")));
        // 5 is the four requested flags, all present now, plus the trailing 0.
        assertTrue(TestHost.waitFor(() -> grid.getAdapter().getCount() == 5, 2000));
        assertEquals(List.of(65538, 65794, 65539, 196611, 0), flags(grid));

        // Position 0 holds the first requested flag. The click must send a WeChat SDK request to a
        // chat session that carries the text as a WXTextObject.
        grid.performItemClick(null, 0, 0);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.SENT.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
    }

    @Test
    public void wechatTimelineGetsWebPageAndSessionGetsImage() throws Exception {
        install("com.tencent.mm");
        // With EXTRA_WEB_PAGE_URL set, the text share becomes a web-page message: the timeline
        // request carries the URL, and EXTRA_SUBJECT becomes its title.
        Intent page = text("read this").putExtra(Intent.EXTRA_SUBJECT, "Title")
                .putExtra(ShareIntent.EXTRA_WEB_PAGE_URL, "http://page.example/a");
        Activity auth = direct(page, ShareType.SHARE_FLAG_WECHAT_SDK_TIMELINE);
        // The auth screen is already finishing when direct() returns, and the request is already
        // in SENT.
        assertTrue(auth.isFinishing());
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.SENT.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("http://page.example/a", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("Title", req.message.title);

        // A real PNG in the app cache gives the share an image it can read; the thumbData
        // assertion below depends on it.
        File png = new File(mApp.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent image = new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(ShareIntent.EXTRA_IMAGE_URL, "file://" + png.getPath());
        // This is the second request from the same test, so it sits at SENT index 1; index 0 still
        // holds the timeline request.
        direct(image, ShareType.SHARE_FLAG_WECHAT_SDK);
        req = (SendMessageToWX.Req) WXAPIFactory.SENT.get(1);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("file://" + png.getPath(), ((WXImageObject) req.message.mediaObject).imagePath);
        assertNotNull(req.message.thumbData);
    }

    @Test
    public void weiboSdkShareSignsInThenPostsThroughWeiboShare() throws Exception {
        install("com.sina.weibo");
        File png = new File(mApp.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity auth = direct(text("to weibo").putExtra(ShareIntent.EXTRA_IMAGE_URL, "file://" + png.getPath()),
                ShareType.SHARE_FLAG_WEIBO_SDK);
        // Sign-in starts in the background. The auth screen then starts an activity for a result,
        // and that intent carries the app key from mConfig.
        assertTrue(TestHost.waitFor(() -> shadowOf(auth).peekNextStartedActivityForResult() != null, 5000));
        Intent sso = shadowOf(auth).getNextStartedActivityForResult().intent;
        assertEquals("weibo-key", sso.getStringExtra("appKey"));

        // Plays the sign-in answer: token, uid and expiry as string extras, delivered with
        // RESULT_OK to the request that was started.
        Intent answer = new Intent().putExtra("access_token", "tok").putExtra("uid", "42").putExtra("expires_in", "3600");
        shadowOf(auth).receiveResult(sso, Activity.RESULT_OK, answer);
        // After a successful answer, the auth screen hands on to WeiboShareActivity and finishes.
        Intent shareScreen = started(WeiboShareActivity.class.getName());
        assertNotNull(shareScreen);
        assertTrue(auth.isFinishing());

        // Setting up WeiboShareActivity is enough to start the post, which goes by package to
        // com.sina.weibo with the shared text.
        Activity weibo = Robolectric.buildActivity(WeiboShareActivity.class, shareScreen).setup().get();
        Intent post = shadowOf(weibo).getNextStartedActivityForResult().intent;
        assertEquals("com.sina.weibo", post.getPackage());
        assertEquals("to weibo", post.getStringExtra(Intent.EXTRA_TEXT));
        // the image goes as a content URI that the Weibo app may read, not as a path into our cache
        Uri image = post.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        assertTrue((post.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // getType answers image/png only if the content URI resolves through the library's file
        // provider, so this checks both the provider authority and the PNG written to the cache.
        assertEquals("image/png", mApp.getContentResolver().getType(image));
    }

    @Test
    public void serverShareEditorPostsToTheServerAndSaysDone() throws Exception {
        BackendServer backend = TestHost.backend();
        // Points the share.server property at the test backend, so the editor's post lands there.
        System.setProperty("share.server", backend.baseUrl());
        install("com.sina.weibo");
        // Stores a session in the "Weibo" preferences, with uid, token and an expiry one hour
        // ahead, so the editor can post without a sign-in step.
        mApp.getSharedPreferences("Weibo", Context.MODE_PRIVATE).edit().putString("weibo_uid", "42")
                .putString("weibo_token", "tok").putLong("weibo_expires_in", System.currentTimeMillis() + 3600000).commit();
        Intent share = text("ignored").putExtra(ShareIntent.EXTRA_SERVER_SHARE_TEXT, "my post")
                .putExtra(ShareIntent.EXTRA_SERVER_SHARE_TYPE, ShareIntent.VALUE_SHARE_TYPE_TEXT);
        direct(share, ShareType.SHARE_FLAG_WEIBO_SHARE_SDK_SERVER);

        WeiboShareEditActivity editor = Robolectric.buildActivity(WeiboShareEditActivity.class,
                started(WeiboShareEditActivity.class.getName())).setup().get();
        backend.failNextWith("/weiboshare/post", 401); // a refused token is tried once more
        // Clicks button2 in the action bar's custom view. The test then waits for the "Shared"
        // toast, which must still come even though the first post is refused with 401.
        editor.getActionBar().getCustomView().findViewById(android.R.id.button2).performClick();
        assertTrue(TestHost.waitFor(() -> "Shared".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(backend.requests().contains("/weiboshare/post"));
    }

    @Test
    public void actionSendTargetsStartTheirPackages() {
        // Nothing is installed in this test. Each intent is only recorded by the host's shadow,
        // and started() finds it by its target package.
        assertTrue(direct(text("a"), ShareType.SHARE_FLAG_WECHAT_ACTION_SEND).isFinishing());
        assertEquals("a", started("com.tencent.mm").getStringExtra(Intent.EXTRA_TEXT));
        direct(text("b"), ShareType.SHARE_FLAG_WEIBO_ACTION_SEND);
        assertEquals("b", started("com.sina.weibo").getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void moreOpensSystemChooserAndNoNetworkIsSaid() {
        install("com.tencent.mm");
        GridView grid = chooser(text("hi"), ShareType.SHARE_FLAG_WECHAT_ACTION_SEND);
        // 2 is the flag passed in and 0 is the trailing entry, so position 1 below is the trailing
        // entry.
        assertEquals(List.of(2, 0), flags(grid));

        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline check.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // While offline, the trailing entry shows the toast and starts nothing, which started()
        // confirms by draining the queue to null.
        grid.performItemClick(null, 1, 1);
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertNull(started(Intent.ACTION_CHOOSER));

        shadowOf(cm).setActiveNetworkInfo(network);
        grid.performItemClick(null, 1, 1);
        // Back online, the same click wraps the original share intent, as EXTRA_INTENT, in an
        // ACTION_CHOOSER intent.
        Intent system = started(Intent.ACTION_CHOOSER);
        assertEquals("hi", ((Intent) system.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
