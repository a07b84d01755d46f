// Stand-in for the analytics SDK class com.xiaomi.analytics.Actions.
package com.xiaomi.analytics;

public class Actions {

    public static AdAction newAdAction(String action) {
        return new AdAction(action);
    }
}
