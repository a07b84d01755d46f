/*
 * Kinds of Command, each deciding which params it carries.
 */
package com.xiaomi.vip.model;

public enum CommandType {
    Account,
    Request,
    Result,
    Network,
    DataRefresh,
    DataChangeNotify,
    AppMonitorEvent,
    DownloadNotify,
}
