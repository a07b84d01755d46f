/*
 * Three callbacks a screen implements; BaseActivity leaves customDefaultActionBar and onGradient
 * empty and passes initActionBarTitle to its CommonBaseActivityImp.
 */
package com.xiaomi.vip.ui;

import miui.app.ActionBar;

/**
 * Lets a screen shape its action bar and follow its background colour animation.
 */
public interface ActionbarCustomizer {
    void customDefaultActionBar(ActionBar actionBar);

    void initActionBarTitle();

    void onGradient(int color);
}
