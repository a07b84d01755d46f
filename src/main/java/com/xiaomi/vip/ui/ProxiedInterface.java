/*
 * Bundles four callback roles a host passes to CommonBaseActivityImp into one type.
 */
package com.xiaomi.vip.ui;

import com.xiaomi.vip.RequestSender;

public interface ProxiedInterface extends ActivityInterfaceEx, ActionbarCustomizer, AwardPopupsCallback, RequestSender {
}
