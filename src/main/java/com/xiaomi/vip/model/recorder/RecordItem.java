/*
 * Holds one row of a record list, marked by ItemType as a titled data entry, a separator with its
 * own text, or a gap. Each constructor sets the type to match the fields it fills, and the
 * no-argument one leaves the default, Data.
 */
package com.xiaomi.vip.model.recorder;

import com.xiaomi.vip.protocol.RecordEvent;

public class RecordItem {
    public String title;
    public String data;
    public ItemType type = ItemType.Data;
    public String separatorText;

    public RecordItem() {
    }

    public RecordItem(ItemType type) {
        this.type = type;
    }

    public RecordItem(String separatorText) {
        this.separatorText = separatorText;
        this.type = ItemType.Separator;
    }

    /**
     * Copies the event's title and value into a Data row.
     */
    public RecordItem(RecordEvent event) {
        this(event.title, event.value);
    }

    public RecordItem(String title, String data) {
        this.title = title;
        this.data = data;
        this.type = ItemType.Data;
    }

    @Override
    public String toString() {
        return "RegisterItem{" +
                "title=" + title +
                ", data='" + data +
                ", type='" + type +
                ", separatorText='" + separatorText +
                '}';
    }

    /**
     * Each type carries a fixed int from 0 to 2, returned by getValue; for example, Separator
     * gives 1.
     */
    public enum ItemType {
        Data(0),
        Separator(1),
        Gap(2);
        private int mValue;

        ItemType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
