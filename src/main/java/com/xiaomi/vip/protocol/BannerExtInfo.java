/*
 * Adds banner placement to the base banner data: a linked task id, a position, a bottom flag, a
 * width mode and a scale type, all read through BannerLinker.
 */
package com.xiaomi.vip.protocol;

public class BannerExtInfo extends BaseBannerExtInfo {
    public long refTaskId;//关联的任务id

    public long position;

    //取值 1 表示位于下方
    public int atBottom;

    //0，代表大头贴（默认），1，表示正常贴
    public int width;

    public String scaleType;

    /**
     * width defaults to 0, so a banner whose width was never set counts as WIDTH_BIG.
     */
    public static final int WIDTH_BIG = 0;
    public static final int WIDTH_NORMAL = 1;

    @Override
    public String toString() {
        return "BannerExtInfo{" +
                "refTaskId=" + refTaskId +
                ", position=" + position +
                ", atBottom=" + atBottom +
                ", width=" + width +
                ", imageUrl='" + imageUrl + '\'' +
                '}';
    }
}
