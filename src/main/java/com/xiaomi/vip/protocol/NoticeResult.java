/*
 * Notice response: a header extension plus the array of notices.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.utils.ContainerUtil;

import java.util.Arrays;

public class NoticeResult implements IProtocol {
    public NoticeResultExt ext;
    public NoticeInfo[] notices;

    /**
     * Looks only at notices, so a result that has ext but no notices still counts as empty.
     */
    public boolean isEmpty() {
        return ContainerUtil.isEmpty(notices);
    }

    @Override
    public String toString() {
        return "NoticeResult{" +
                "ext=" + ext +
                ", notices=" + Arrays.toString(notices) +
                '}';
    }
}
