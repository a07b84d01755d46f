/*
 * Distinct int constants, 2 through 8, named as activity request and result codes. New values must
 * stay distinct so results can be told apart.
 */
package com.xiaomi.vip.utils;

public class ActivityCodes {

    public static final int INVALID_REQUEST_CODE = 0x2;
    public static final int REQUEST_CODE_ANY = 0x3;
    public static final int REQUEST_CODE_START_AWARD_ACTIVITY = 0x4;
    public static final int REQUEST_INDEX_PAGE_MENU = 0x5;
    public static final int REQUEST_INDEX_PAGE_LOGIN = 0x6;
    public static final int RESULT_CODE_EXCHANGED = 0x7;

    public static final int REQUEST_CODE_LOGIN = 0x8;
}
