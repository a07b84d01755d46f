/*
 * Protocol bean holding a phone-permission statement and optional links; hasData looks only at the
 * statement and hasLinks only at the links array, both through ContainerUtil.hasData.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.utils.ContainerUtil;

import java.util.Arrays;

public class PermissionResult implements IProtocol {
	public String statement; // 手机权限说明
	public LinkExtInfo[] links;

	public boolean hasData() {
		return ContainerUtil.hasData(statement);
	}

	public boolean hasLinks() {
		return ContainerUtil.hasData(links);
	}

	@Override
	public String toString() {
		return "PermissionResult{" +
				"statement='" + statement + '\'' +
				", links=" + Arrays.toString(links) +
				'}';
	}
}
