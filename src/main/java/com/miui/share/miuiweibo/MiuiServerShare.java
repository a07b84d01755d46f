/*
 * Posts a share to a remote server from a background task. It reads the share type and related
 * values from the intent's extras, builds a form request for one of several endpoints, and
 * attaches the stored Weibo uid and token as an RSA-encrypted, Base64 field. It then reads the
 * JSON response code to decide the result. asyncShareContent is the only public entry: it runs
 * share off the main thread and shows a toast only on success. Every request goes through
 * addWeiboAccountInfo, so a token must already be stored by the auth flow.
 */
package com.miui.share.miuiweibo;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.miui.share.R;
import com.miui.share.ShareUtils;
import com.miui.share.cryptography.RSAUtil;
import com.miui.share.net.Connection;
import com.miui.share.net.Connection.NetworkError;
import com.miui.share.weibo.WeiboAuth;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.io.ByteArrayInputStream;
import java.security.Key;

import org.json.JSONException;
import org.json.JSONObject;

public class MiuiServerShare {
    private static final String TAG = "MiuiShareMiuiServerShare";

    /**
     * The base URL comes from the share.server system property, with a fallback, and every
     * endpoint below is that base plus a path, fixed once when the class loads.
     */
    private static final String MIUI_SHARE_SERVER_URL_BASE = System.getProperty("share.server", "http://api.share.example") + "/";
    private static final String MIUI_SHARE_LOCAL_IMAGE_SERVER_URL = MIUI_SHARE_SERVER_URL_BASE + "weiboshare/postPic";
    private static final String MIUI_SHARE_IMAGE_SERVER_URL = MIUI_SHARE_SERVER_URL_BASE
            + "weiboshare/postPicByUrl";
    private static final String MIUI_SHARE_WEB_PAGE_SERVER_URL = MIUI_SHARE_SERVER_URL_BASE
            + "weiboshare/postPicByWebPage";
    private static final String MIUI_SHARE_POST_URL = MIUI_SHARE_SERVER_URL_BASE + "weiboshare/post";
    private static final String MIUI_SHARE_ADVANCED_POST_URL = MIUI_SHARE_SERVER_URL_BASE
            + "weiboshare/advancedPost";

    // server side params
    private static final String PARAM_PLATFORM = "platform";
    private static final String PARAM_APP_NAME = "team";
    private static final String PARAM_TEMPLATE_CODE = "template_code";
    private static final String PARAM_RESPONSE_CODE = "code";
    private static final String PARAM_COMMENT = "comment";
    private static final String PARAM_URL = "url";
    private static final String PARAM_WEIBO_TOKEN = "token";
    private static final String PARAM_WEIBO_UID = "uid";
    private static final String PARAM_WEIBO_TOKEN_INFO = "weibo_token";
    private static final String PARAM_IMAGE_WIDTH = "width";
    private static final String PARAM_LOCAL_IMAGE = "pic";
    private static final String PARAM_IMAGE_URL = "picUrl";
    private static final String PARAM_MESSAGE = "message";

    // response code
    private static final int SHARE_RESPONSE_CODE_SUCCESS = 0;
    private static final int SHARE_RESPONSE_CODE_MQ_SUCCESS = 13;
    private static final int SHARE_RESPONSE_CODE_FAILURE = -1;
    private static final int SHARE_RESPONSE_CODE_MQ_FAILURE = -14;

    // platform
    private static final int SHARE_PLATFORM_WEIBO = 1;

    /**
     * Picks a request builder by the share type extra: 0 is a templated post, 1 and 3 are images,
     * 2 is a web page, and any other value is plain text. The request runs on the calling thread,
     * which is why asyncShareContent calls this from doInBackground.
     */
    private static NetworkError share(Context context, String shareText, Intent shareIntent, int retry) {
        Connection conn;
        switch (getServerShareType(shareIntent)) {
            case 0:
                conn = createShareTemplateConnection(context, shareText, shareIntent);
                break;
            case 1:
            case 3:
                conn = createShareImageUrlConnection(context, shareText, shareIntent);
                break;
            case 2:
                conn = createShareWebPageUrlConnection(context, shareText, shareIntent);
                break;
            default:
                conn = createShareTextConnection(context, shareText, shareIntent);
                break;
        }

        NetworkError error = conn.requestJSON();
        if (NetworkError.OK == error) {
            JSONObject jsonObject = conn.getResponse();
            try {
                int code = jsonObject.getInt(PARAM_RESPONSE_CODE);
                // Only the two failure codes change the result. {"code":13} stays OK, {"code":-14}
                // becomes RESULT_ERROR, and {"code":5} also stays OK through the default branch. A
                // missing or non-integer code ends in the catch below.
                switch (code) {
                    case SHARE_RESPONSE_CODE_SUCCESS:
                    case SHARE_RESPONSE_CODE_MQ_SUCCESS:
                        break;
                    case SHARE_RESPONSE_CODE_FAILURE:
                    case SHARE_RESPONSE_CODE_MQ_FAILURE:
                        error = NetworkError.RESULT_ERROR;
                        break;
                    default:
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                error = NetworkError.RESULT_ERROR;
            }
        } else if (error == NetworkError.AUTH_ERROR && retry == 0) {
            error = share(context, shareText, shareIntent, retry + 1);
        }

        return error;
    }

    private static NetworkError share(Context context, String shareText, Intent shareIntent) {
        return share(context, shareText, shareIntent, 0);
    }

    private static Connection createShareTextConnection(Context context, String shareText, Intent shareIntent) {
        Connection conn = new Connection(MIUI_SHARE_POST_URL);
        Connection.Parameter params = conn.new Parameter();
        params.setDisallowEmptyValue(true);
        params.add(PARAM_PLATFORM, SHARE_PLATFORM_WEIBO).add(PARAM_APP_NAME, getAppName(shareIntent))
                .add(PARAM_COMMENT, shareText);
        addWeiboAccountInfo(context, params);
        return conn;
    }

    private static Connection createShareTemplateConnection(Context context, String shareText, Intent shareIntent) {
        Connection conn = new Connection(MIUI_SHARE_ADVANCED_POST_URL);
        Connection.Parameter params = conn.new Parameter();
        params.setDisallowEmptyValue(true);
        // getTemplate reads an int extra, so a missing template is sent as code 0.
        params.add(PARAM_PLATFORM, SHARE_PLATFORM_WEIBO).add(PARAM_APP_NAME, getAppName(shareIntent))
                .add(PARAM_TEMPLATE_CODE, getTemplate(shareIntent)).add(PARAM_COMMENT, shareText)
                .add(PARAM_MESSAGE, getMessage(shareIntent));
        addWeiboAccountInfo(context, params);
        return conn;
    }

    private static Connection createShareWebPageUrlConnection(Context context, String shareText, Intent shareIntent) {
        Connection conn = new Connection(MIUI_SHARE_WEB_PAGE_SERVER_URL);
        Connection.Parameter params = conn.new Parameter();
        params.setDisallowEmptyValue(true);
        // A missing width extra is read as 0 and sent that way.
        params.add(PARAM_PLATFORM, SHARE_PLATFORM_WEIBO).add(PARAM_IMAGE_WIDTH, getImageWidth(shareIntent))
                .add(PARAM_URL, getWebPageUrl(shareIntent)).add(PARAM_COMMENT, shareText);
        addWeiboAccountInfo(context, params);

        return conn;
    }

    private static Connection createShareImageUrlConnection(Context context, String shareText, Intent shareIntent) {
        // A string starting with http, which also matches https, is sent as a URL for the server
        // to fetch. Anything else is handed to the connection as a local multipart file name.
        if (getImageUrl(shareIntent).startsWith("http")) {
            return createShareRemoteImageConnection(context, shareText, shareIntent);
        } else {
            return createShareLocalImageConnection(context, shareText, shareIntent);
        }
    }

    private static Connection createShareRemoteImageConnection(Context context, String shareText, Intent shareIntent) {
        Connection conn = new Connection(MIUI_SHARE_IMAGE_SERVER_URL);
        Connection.Parameter params = conn.new Parameter();
        params.setDisallowEmptyValue(true);
        params.add(PARAM_PLATFORM, SHARE_PLATFORM_WEIBO).add(PARAM_IMAGE_URL, getImageUrl(shareIntent))
                .add(PARAM_COMMENT, shareText);
        addWeiboAccountInfo(context, params);
        return conn;
    }

    private static Connection createShareLocalImageConnection(Context context, String shareText, Intent shareIntent) {
        Connection conn = new Connection(MIUI_SHARE_LOCAL_IMAGE_SERVER_URL);
        conn.setUseMultipart(true);
        String imageUrl = getImageUrl(shareIntent);

        // The image goes under the pic field, while platform, comment and token are added as
        // ordinary parameters.
        conn.addMultipartFileName(PARAM_LOCAL_IMAGE, imageUrl);

        Connection.Parameter params = conn.new Parameter();
        params.setDisallowEmptyValue(true);
        params.add(PARAM_PLATFORM, SHARE_PLATFORM_WEIBO).add(PARAM_COMMENT, shareText);
        addWeiboAccountInfo(context, params);

        return conn;
    }

    /**
     * Builds {"uid":...,"token":...} from the stored access token, encrypts its JSON text with the
     * key from the embedded certificate, and returns the Base64 ciphertext. For example, a 60-byte
     * JSON fits one 117-byte block, giving 128 ciphertext bytes and 172 Base64 characters. Any
     * failure while loading the key or encrypting is printed, and the method returns null.
     */
    private static String generateEncryptedTokenInfo(Context context) {

        Oauth2AccessToken token = WeiboAuth.readAccessToken(context);
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(PARAM_WEIBO_UID, token.getUid());
            jsonObject.put(PARAM_WEIBO_TOKEN, token.getToken());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String encrypted = null;
        try {
            Key pubKey = RSAUtil.getPublicKeyByX509Cer(new ByteArrayInputStream(MiuiWeiboPublicKey.PUBLIC_KEY
                    .getBytes("UTF-8")));
            // Base64 output is plain ASCII, so turning the bytes into a String keeps the encoded
            // text unchanged.
            encrypted = new String(RSAUtil.encrypt(jsonObject.toString(), pubKey));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    private static void addWeiboAccountInfo(Context context, Connection.Parameter params) {
        String encrypted = generateEncryptedTokenInfo(context);

        // If encryption failed, the request still goes out, just without the weibo_token field.
        if (!TextUtils.isEmpty(encrypted)) {
            params.add(PARAM_WEIBO_TOKEN_INFO, encrypted);
        }
    }

    /**
     * These getters read the intent's extras bundle; a missing string extra is null and a missing
     * int extra is 0.
     */
    private static String getMessage(Intent intent) {
        return intent.getExtras().getString("com.miui.share.extra.server_share_json");
    }

    private static String getAppName(Intent intent) {
        return intent.getExtras().getString("com.miui.share.extra.server_share_app_name");
    }

    private static int getTemplate(Intent intent) {
        return intent.getExtras().getInt("com.miui.share.extra.server_share_template");
    }

    private static String getWebPageUrl(Intent intent) {
        return intent.getExtras().getString("com.miui.share.extra.web_page_url");
    }

    private static String getImageUrl(Intent intent) {
        return intent.getExtras().getString("com.miui.share.extra.image_url");
    }

    private static int getImageWidth(Intent intent) {
        return intent.getExtras().getInt("com.miui.share.extra.image_width");
    }

    private static int getServerShareType(Intent intent) {
        // The extra is read twice, once for this log. A missing share type gives 0, which share
        // sends down the template path.
        Log.d(TAG, "getServerShareType - " + intent.getExtras().getInt("com.miui.share.extra.share_type"));
        return intent.getExtras().getInt("com.miui.share.extra.share_type");
    }

    /**
     * Runs share on an AsyncTask and, back on the main thread, shows the done toast only for OK;
     * every other result is silent here. The task holds the captured context until it finishes.
     */
    public static void asyncShareContent(final Context context, final String shareText, final Intent shareIntent) {
        new AsyncTask<String, Void, NetworkError>() {
            @Override
            protected NetworkError doInBackground(String... params) {
                NetworkError error = share(context, shareText, shareIntent);
                return error;
            }

            @Override
            protected void onPostExecute(NetworkError networkError) {
                super.onPostExecute(networkError);
                if (NetworkError.OK == networkError) {
                    ShareUtils.showToast(context, context.getString(R.string.miuishare_share_done),
                            Toast.LENGTH_SHORT);
                }
            }
        }.execute();

    }

}
