/*
 * Carries the single count parsed for SPECIAL_COUNT.
 */
package com.xiaomi.vip.protocol;

public class SpecialCount implements IProtocol {

    public int count;

}
