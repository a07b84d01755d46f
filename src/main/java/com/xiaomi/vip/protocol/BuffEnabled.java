/*
 * Pairs a buff identifier with an on/off flag, both given at construction.
 */
package com.xiaomi.vip.protocol;

public class BuffEnabled implements IProtocol {
    public long buffId;
    public boolean enabled;

    public BuffEnabled(long buffId, boolean enabled) {
        this.buffId = buffId;
        this.enabled = enabled;
    }
}
