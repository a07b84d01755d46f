/*
 * One notice with an id, type, text, icon, link extension and banner; equals and hashCode use only
 * the id.
 */
package com.xiaomi.vip.protocol;

public class NoticeInfo implements IProtocol {


    //注意事项id
    public int id;

    //注意事项类型
    public String type;

    //注意事项文字描述
    public String content;

    //注意事项icon地址
    public String iconUrl;

    //注意事项描述扩展字段，支持普通文字及链接
    public LinkExtInfo extInfo;

    //底部横幅样式
    public NoticeBannerExtInfo banner;

    @Override
    public boolean equals(Object o) {
        // Two notices with the same id are equal even when their content differs, so a set keeps
        // only one of them; subclasses also match through instanceof.
        if(o instanceof NoticeInfo){
            return this.id == ((NoticeInfo)o).id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, which agrees with equals, so equal ids give equal hashes.
        return this.id;
    }

    @Override
    public String toString() {
        return "NoticeInfo{" +
                "id='" + id + '\'' +
                "type='" + type + '\'' +
                ", content='" + content + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", extInfo=" + extInfo +
                ", banner=" + banner +
                '}';
    }
}
