/*
 * Menu description: an icon url for expanding it, plus two arrays of items, popups and tools.
 */
package com.xiaomi.vip.protocol;

public class MenuInfo implements IProtocol {
    public String expandIconUrl;
    public MenuItemInfo[] popups;
    public MenuItemInfo[] tools;
}
