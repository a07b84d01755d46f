/*
 * Holds one recorded event (id, value, event time and send time), tagged with the user id that is
 * signed in when the record is built. It also checks whether the value is in range for event id 1,
 * whether the event falls on today and whether it belongs to the current user.
 */
package com.xiaomi.vip.model;

import com.xiaomi.vip.protocol.IProtocol;
import com.xiaomi.vip.statistics.DayZone;
import com.xiaomi.vip.utils.AccountHelper;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.StringUtils;
import com.xiaomi.vip.utils.TimeUtils;

public class EventRecord implements IProtocol {
    public long eventId;
    public long value;
    public long timeStamp;
    public long sendTime;
    public String userId;

    /**
     * Each constructor captures the current user id, so a record keeps the owner it had at
     * creation even after the account changes.
     */
    public EventRecord() {
        userId = AccountHelper.getCurUserId();
    }

    public EventRecord(long eventId) {
        this.eventId = eventId;
        userId = AccountHelper.getCurUserId();
    }

    public EventRecord(long eventId, long value, long timeStamp) {
        this.eventId = eventId;
        this.value = value;
        this.timeStamp = timeStamp;
        userId = AccountHelper.getCurUserId();
    }

    private final long UNLOCK_MIN_VALUE = 0;
    private final long UNLOCK_MAX_VALUE = 1000;

    private boolean isUnlockEvent() {
        return eventId == 1L;
    }

    /**
     * Only event id 1 is range-checked, and its value must lie strictly between 0 and 1000. So 0
     * and 1000 fail while 999 passes, every other event id is valid, and each failure is logged.
     */
    public boolean isValid() {
        boolean ret = true;
        if (isUnlockEvent()) {
            ret = value > UNLOCK_MIN_VALUE && value < UNLOCK_MAX_VALUE;
        }

        if (!ret) {
            MvLog.info(this, "Invalid record : %s", this);
        }

        return ret;
    }

    public boolean isToday() {
        DayZone zone = DayZone.getZoneOfToday();
        return zone.isToday(timeStamp);
    }

    public boolean isCurrUser() {
        return StringUtils.equals(userId, AccountHelper.getCurUserId());
    }

    @Override
    public String toString() {
        return "EventRecord{" +
                "eventId=" + eventId +
                ", value=" + value +
                ", timeStamp=" + TimeUtils.millisToString(timeStamp) +
                ", sendTime=" + sendTime +
                '}';
    }
}
