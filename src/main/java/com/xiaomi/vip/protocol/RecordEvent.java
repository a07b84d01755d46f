/*
 * A single record entry with id, titles, a value and an optional action; convertItem turns it into
 * a RecordItem for display.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.model.recorder.RecordItem;
import com.xiaomi.vip.utils.ContainerUtil;

public class RecordEvent implements IProtocol {
	public long id;
	public String title;
	public String subTitle;
	public String value;
	public ExtAction action;

	/**
	 * An action counts only when it exists and its activity field holds data, so a present action
	 * with an empty activity returns false.
	 */
	public boolean hasAction() {
		return action != null && ContainerUtil.hasData(action.activity);
	}

	public RecordItem convertItem() {
		return new RecordItem(this);
	}

	@Override
	public String toString() {
		return "RecordEvent{" +
				"id=" + id +
				", title='" + title +
				", subTitle='" + subTitle +
				", value='" + value +
				'}';
	}
}
