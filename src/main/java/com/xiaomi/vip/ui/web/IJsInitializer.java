/*
 * Supplies a script string on demand through getInitJs.
 */
package com.xiaomi.vip.ui.web;

public interface IJsInitializer {
    public String getInitJs();
}
