package com.xiaomi.vip.protocol;

/**
 * Marks a class as a protocol object that JsonParser maps to and from JSON.
 */
public interface IProtocol {
}
