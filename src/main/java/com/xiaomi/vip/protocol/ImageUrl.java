/*
 * Pairs an image URL with an integer level.
 */
package com.xiaomi.vip.protocol;

public class ImageUrl implements IProtocol {
    public String url;
    public int level;
}
