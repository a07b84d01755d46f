/*
 * Error record pairing a message string with a numeric code, both shown by toString.
 */
package com.xiaomi.vip.protocol;

public class ErrResult implements IProtocol {
    public String err;
    public int code;

    @Override
    public String toString() {
        return "ErrResult{" +
                "err='" + err + '\'' +
                ", code=" + code +
                '}';
    }
}
