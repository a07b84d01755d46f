package com.xiaomi.vip.protocol;

/**
 * A phone number, plus a flag telling whether to prompt about it.
 */
public class UserPhone implements IProtocol {
    public String userPhoneNum;
    public boolean prompt;
}
