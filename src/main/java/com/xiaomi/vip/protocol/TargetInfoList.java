/*
 * Result of TARGET_LIST: only an array of TargetInfo.
 */
package com.xiaomi.vip.protocol;

public class TargetInfoList implements IProtocol {

    public TargetInfo[] targets;

}
