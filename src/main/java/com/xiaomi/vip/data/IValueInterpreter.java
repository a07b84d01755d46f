/*
 * Turns the JSON stored under a cache key into a VipResponse.
 */
package com.xiaomi.vip.data;

import com.xiaomi.vip.common.VipResponse;

public interface IValueInterpreter {
    VipResponse interpret(String key, String json);
}
