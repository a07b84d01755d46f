/*
 * A titled group of record events that builds RecordItem rows: a separator that carries the title,
 * a gap item, and one item per event.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.model.recorder.RecordItem;
import com.xiaomi.vip.utils.ContainerUtil;

import java.util.ArrayList;
import java.util.List;

public class RecordGroup implements IProtocol {
	public String groupTitle;
	public RecordEvent[] userRecorders;

	public RecordItem parseSeparator() {
		return new RecordItem(groupTitle);
	}

	public RecordItem parseGap() {
		return new RecordItem(RecordItem.ItemType.Gap);
	}

	/**
	 * Returns null rather than an empty list when userRecorders is null or empty, so callers must
	 * check before adding the items.
	 */
	public List<RecordItem> parseItems() {
		List<RecordItem> items = null;
		if (!ContainerUtil.isEmpty(userRecorders)) {
			items = new ArrayList<>(userRecorders.length);
			for (RecordEvent event : userRecorders) {
				items.add(event.convertItem());
			}
		}
		return items;
	}

	@Override
	public String toString() {
		return "RecordResult{" +
				"groupTitle=" + groupTitle +
				'}';
	}
}
