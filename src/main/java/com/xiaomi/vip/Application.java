/*
 * Supplies MiVipAppDelegate as the delegate that handles this application's lifecycle.
 */
package com.xiaomi.vip;

import miui.external.ApplicationDelegate;

public class Application extends miui.external.Application {

    @Override
    public ApplicationDelegate onCreateApplicationDelegate() {
        return new MiVipAppDelegate(this);
    }
}
