/*
 * Holds the permission names as string constants, so code can refer to them without repeating the
 * literals.
 */
package com.miui.share;

public final class Manifest
{

  public static final class permission
  {
    public static final String MIPUSH_RECEIVE = "com.xiaomi.vip.permission.MIPUSH_RECEIVE";
    public static final String SERVICE = "com.xiaomi.vip.permission.SERVICE";
  }
}
