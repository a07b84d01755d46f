/*
 * A single yes-or-no query; BaseActivity answers false and subclasses may override it.
 */
package com.xiaomi.vip.ui;

/**
 * Tells whether award popups for a screen's results are handled on its behalf.
 */
public interface AwardPopupsCallback {
    boolean shouldDelegateAwardPopups();
}
