/*
 * Response bean holding a flat array of record events, with no group title; toString lists each
 * event.
 */
package com.xiaomi.vip.protocol;

import java.util.Arrays;

public class RecordListResult implements IProtocol {
	public RecordEvent[] userRecorders;

	@Override
	public String toString() {
		return "RecordListResult{" +
				"userRecorders=" + Arrays.toString(userRecorders) +
				'}';
	}
}
