/*
 * A plain data holder; PermissionDialog sets both flags to true on consent.
 */
package com.xiaomi.vip.ui.permission;

import com.xiaomi.vip.protocol.IProtocol;

/**
 * A user's answer to a permission statement, stored as JSON in a preference.
 */
public class Permission implements IProtocol {
    public boolean isGranted;
    public boolean isPermanent;
}
