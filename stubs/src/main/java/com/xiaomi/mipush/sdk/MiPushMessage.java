// Stand-in for the push SDK class com.xiaomi.mipush.sdk.MiPushMessage: a delivered push message.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the SDK class, this stub holds no message id, topic or description.
 */
public class MiPushMessage implements Serializable {
    private String mContent;
    private String mTitle;
    private String mAlias;
    private HashMap<String, String> mExtra = new HashMap<String, String>();

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public Map<String, String> getExtra() {
        return mExtra;
    }
}
