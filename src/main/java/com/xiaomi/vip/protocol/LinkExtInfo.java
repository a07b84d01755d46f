/*
 * Extension that carries plain text and can link it to an ExtAction whose activity holds a url.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.utils.ContainerUtil;

public class LinkExtInfo extends ExtInfo {

    public LinkExtInfo() {
    }

    /**
     * Builds the action here, so a link made with this constructor always has one, unlike a link
     * from the no-arg constructor.
     */
    public LinkExtInfo(String text, String url) {
        plainText = text;
        action = new ExtAction();
        action.activity = url;
    }

    public String plainText;
    
    /**
     * Checks only plainText, so a link that has an action but no text still counts as empty.
     */
    public boolean isEmpty() {
        return ContainerUtil.isEmpty(plainText);
    }

    @Override
    public String toString() {
        return "LinkExtInfo{" +
                "plainText='" + plainText + '\'' +
                '}';
    }
}
