/*
 * Pairs the badge icon url layers with an optional level config, which decides whether a local
 * level layer is drawn and at which layer index.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.utils.ContainerUtil;

public class BadgeIconConfig implements IProtocol {

    public String[] urls;

    public LevelConfig levelConfig;

    public boolean needAddLocalLevelLayer() {
        return levelConfig != null && levelConfig.needAddLocalLevelLayer();
    }

    public int getLocalLevelLayer() {
        // The index is clamped to the last url: with three urls and levelLayer 5 it gives 2, and
        // without a levelConfig it is 0.
        return levelConfig != null ? Math.min(levelConfig.levelLayer, ContainerUtil.getSize(urls) -1) : 0;
    }

    public LevelConfig getLevelConfig() {
        return levelConfig;
    }

    public void setLevelConfig(LevelConfig levelConfig) {
        this.levelConfig = levelConfig;
    }
}
