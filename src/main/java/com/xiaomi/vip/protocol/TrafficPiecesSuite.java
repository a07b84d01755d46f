/*
 * Top-level traffic-pieces task with outer and inner titles and descriptions, help text, panels of
 * pieces and shared client texts.
 */
package com.xiaomi.vip.protocol;

public class TrafficPiecesSuite extends TaskInfo {
    public String outerTitle;
    public String outerDesc;
    public String innerTitle; // 用于区别内外
    public String innerDesc;
    public String helpInfo;
    public TrafficPiecesInfo storePanelList[];
    public TrafficPiecesExtInfo clientExtension;
}
