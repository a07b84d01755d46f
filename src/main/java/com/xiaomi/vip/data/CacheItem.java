/*
 * Holds one cached response: its parsed value, raw JSON and store time; changeTime false makes
 * GeneralCache keep the earlier time.
 */
package com.xiaomi.vip.data;

public class CacheItem {
    public String json;
    public Object value;
    public long updateTime;
    public boolean changeTime = true;

    public CacheItem(Object v, long t) {
        value = v;
        updateTime = t;
    }

    @Override
    public String toString() {
        return "CacheItem{" +
                "value=" + value +
                ", json='" + json + '\'' +
                ", updateTime=" + updateTime +
                ", changeTime=" + changeTime +
                '}';
    }
}
