/*
 * Extension that holds only a plain text string on top of ExtInfo.
 */
package com.xiaomi.vip.protocol;

public class NoticeExtInfo extends ExtInfo {
    public String plainText;
}
