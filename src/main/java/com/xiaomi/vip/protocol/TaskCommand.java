/*
 * String constants for task commands such as install, open package, end and scan QR, shared
 * through an interface.
 */
package com.xiaomi.vip.protocol;

public interface TaskCommand {
    String ALL_LIMIT_AWARD = "all_limit_award";
    String INSTALL_OPEN = "install_open";
    String OPEN_PACKAGE = "package";
    String INSTALL = "install";
    String UNINSTALL = "uninstall";
    String END_TASK = "end";
    String SCAN_QR = "scan_qr";
}
