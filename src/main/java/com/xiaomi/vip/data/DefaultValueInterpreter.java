/*
 * Maps a cache key back to its RequestType by a case-insensitive name match and lets ResultParser
 * parse the JSON. An unknown key gives null, which GeneralCache treats as a miss.
 */
package com.xiaomi.vip.data;

import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.ResultParser;

public class DefaultValueInterpreter implements IValueInterpreter {
    @Override
    public VipResponse interpret(String key, String json) {
        RequestType type = getTypeFromName(key);
        return type != null ? ResultParser.parseResult(type, json) : null;
    }

    private RequestType getTypeFromName(String name) {
        for (RequestType type : RequestType.values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
