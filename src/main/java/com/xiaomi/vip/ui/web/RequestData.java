/*
 * Describes one request by type name, ref tag, arguments and extra arguments. Equality and hash
 * use only type and args, so requests that differ only in ref or extraArgs count as equal.
 */
package com.xiaomi.vip.ui.web;

import com.xiaomi.vip.protocol.IProtocol;
import com.xiaomi.vip.utils.ReflectionUtils;

import java.util.Arrays;

public class RequestData implements IProtocol {
    public String type;
    public String ref;
    public Object[] args;
    public String[] extraArgs;

    @Override
    public String toString() {
        return "RequestData{" +
                "type='" + type + '\'' +
                ", ref='" + ref + '\'' +
                ", args=" + Arrays.toString(args) +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RequestData that = (RequestData) o;

        return ReflectionUtils.arrayEquals(args, that.args) &&
                !(type != null ? !type.equals(that.type) : that.type != null);
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (args != null ? Arrays.hashCode(args) : 0);
        return result;
    }
}
