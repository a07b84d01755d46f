/*
 * Lists the three states a network connection can be reported in.
 */
package com.xiaomi.vip.service;

public enum NetworkEvent {
    Disconnected,
    Connected,
    Connecting,
}
