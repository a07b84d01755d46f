/*
 * Holds one event's figures: summary strings, grouped records, a series of long values with a
 * stored maximum, and a show type; hasData lets callers skip an empty series.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.utils.ContainerUtil;

import java.util.Arrays;

public class EventData implements IProtocol {
    public long eventId;
    public String todayInfo;
    public String totalInfo;
    public String description;
    public RecordGroup[]recorderResults;
    /**
     * Supplied with the record, not derived from data here, so no check ties it to the series'
     * largest value.
     */
    public long maxData;
    public int showType;
    public long[] data;

    /**
     * Hands the emptiness check for the data series to ContainerUtil.
     */
    public boolean hasData() {
        return ContainerUtil.hasData(data);
    }

    @Override
    public String toString() {
        return "EventData{" +
                "eventId=" + eventId +
                ", todayInfo='" + todayInfo + '\'' +
                ", totalInfo='" + totalInfo + '\'' +
                ", description='" + description + '\'' +
                ", recorderResults=" + Arrays.toString(recorderResults) +
                ", maxData=" + maxData +
                ", showType=" + showType +
                ", data=" + Arrays.toString(data) +
                '}';
    }
}
