package com.xiaomi.vip;

/**
 * for UI callback
 */
public interface ModelCallback {

    /**
     * Return true to skip the default page report that ModelDelegate sends on each resume.
     */
    public boolean haveCustomStatistic();
}
