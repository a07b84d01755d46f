/*
 * One menu entry with an icon, a title, a server extension, a local drawable id and an optional
 * client task whose extension can replace the item's own.
 */
package com.xiaomi.vip.protocol;

public class MenuItemInfo implements IProtocol {

    public String iconUrl;
    public String title;
    public ExtInfo ext;
    // 资源的id
    public int drawableId;
    // 客户端任务
    public TaskInfo clientTask;

    /**
     * Returns clientTask.cExt when both the task and its cExt are non-null; otherwise it returns
     * ext, which may also be null.
     */
    public ExtInfo getExtension() {
        return clientTask != null && clientTask.cExt != null ? clientTask.cExt : ext;
    }

    @Override
    public String toString() {
        return "MenuItemInfo{" +
                "iconUrl='" + iconUrl + '\'' +
                ", title='" + title + '\'' +
                ", ext=" + ext +
                ", drawableId=" + drawableId +
                ", clientTask=" + clientTask +
                '}';
    }
}
