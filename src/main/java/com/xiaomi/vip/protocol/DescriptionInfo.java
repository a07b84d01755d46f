/*
 * One description line: text paired with an icon URL, held in arrays by other records.
 */
package com.xiaomi.vip.protocol;

public class DescriptionInfo implements IProtocol {
    public String text;
    public String iconUrl;
}
