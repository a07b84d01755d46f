/*
 * Holds one banner's id, icon, name, info text, action and extension data; toString leaves out
 * clientExtension.
 */
package com.xiaomi.vip.protocol;

public class Banner implements IProtocol {
    public long bannerId;
    public String icon;
    public String name;
    public String info;
    public String action;
    public ExtInfo clientExtension;

    @Override
    public String toString() {
        return "Banner{" +
                "bannerId=" + bannerId +
                ", icon='" + icon + '\'' +
                ", name='" + name + '\'' +
                ", info='" + info + '\'' +
                ", action='" + action + '\'' +
                '}';
    }
}
