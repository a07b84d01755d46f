/*
 * A first-level task that groups traffic-pieces elements under a title.
 */
package com.xiaomi.vip.protocol;

public class TrafficPiecesInfo extends TaskInfo {

    public TrafficPiecesElemInfo pisces[];
    public String title; // 一级任务的标题

    public String getTitle() {
        return title;
    }

}
