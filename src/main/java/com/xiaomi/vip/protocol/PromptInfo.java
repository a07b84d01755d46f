/*
 * Extends BasicPromptExtInfo with an icon URL and a title; isValid needs both the title and the
 * inherited message to hold data, while hasValidAction only checks the inherited action for null.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.utils.ContainerUtil;

public class PromptInfo extends BasicPromptExtInfo {
	private static final long serialVersionUID = 3377840607703218007L;
	public String iconUrl;
	public String title;

	public boolean hasValidAction() {
		return action != null;
	}

	public boolean isValid() {
		return ContainerUtil.hasData(title) && ContainerUtil.hasData(message);
	}

	@Override
	public String toString() {
		return "PromptInfo{" +
				"iconUrl='" + iconUrl + '\'' +
				", title='" + title + '\'' +
				'}' + super.toString();
	}
}
