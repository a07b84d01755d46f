/*
 * Adds onActivityResultResumed to the ActivityInterface calls; BaseActivity leaves it empty.
 */
package com.xiaomi.vip.ui;

/**
 * Adds the callback for a screen that is resumed again after its first resume.
 */
public interface ActivityInterfaceEx extends ActivityInterface {
    void onActivityResultResumed();
}
