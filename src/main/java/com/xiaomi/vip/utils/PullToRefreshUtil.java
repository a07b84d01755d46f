/*
 * Stops the header's last-update-time updater on destroy, doing nothing for a null layout or
 * header.
 */
package com.xiaomi.vip.utils;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;

public class PullToRefreshUtil {

	public static void releaseResourceOnDestroy(PtrClassicFrameLayout ptr) {
		if (ptr != null) {
			PtrClassicDefaultHeader header = ptr.getHeader();
			if (header != null) {
				header.stopLastTimeUpdater();
			}
		}
	}
}
