/*
 * Links a banner id to its placement extension and answers layout questions. Each answer has a
 * default for when the extension is null: no task id, no link, not big, position 1 and not at the
 * bottom.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.ProtoUtils;

public class BannerLinker implements IProtocol {
    public long bannerId;
    public BannerExtInfo extension;

    public long getRefTaskId() {
        return extension != null ? extension.refTaskId : 0;
    }

    public String getLinkHtmlUrl() {
        return extension != null ? extension.html : null;
    }

    public boolean isValid() {
        // Valid when it points at a task through a non-zero refTaskId or carries link html; a
        // missing extension makes it invalid.
        return getRefTaskId() != 0 || ContainerUtil.hasData(getLinkHtmlUrl());
    }

    /**
     * 是否为大头贴
     */
    public boolean isBigBanner() {
        return extension != null ? extension.width == BannerExtInfo.WIDTH_BIG : false;
    }

    public String getImageUrl() {
        return extension != null ? extension.imageUrl : null;
    }

    public boolean isAtPosition(int position) {
        // The int argument is widened to long; with no extension, only position 1 matches.
        return getPosition() == position;
    }

    public long getPosition() {
        return extension != null ? extension.position : 1;
    }

    public boolean isAtBottom() {
        return extension != null && ProtoUtils.intAsBool(extension.atBottom);
    }

    @Override
    public String toString() {
        return "BannerLinker{" +
                "bannerId=" + bannerId +
                "extension=" + extension +
                '}';
    }
}
