/*
 * A task record treated as a redeemable prize package. Its state numbers -1, 2, 3 and 4 match
 * AwardTaskInfo's unavailable, award, expired and done statuses, and getExtension exposes the
 * inherited cExt.
 */
package com.xiaomi.vip.protocol;

import java.io.Serializable;

public class AwardPackage extends TaskInfo implements Serializable {
    private static final long serialVersionUID = 4030853135178136508L;

    public static final int STATE_UNAVAILABLE = -1;
    public static final int STATE_TO_REDEEM = 2; //待兑换
    public static final int STATE_EXPIRED = 3; //已过期
    public static final int STATE_REDEEMED = 4;

    public ExtInfo getExtension(){
        return cExt;
    }
}
