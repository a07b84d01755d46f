/*
 * Level extension built on PromptInfo that adds an enabled flag, which starts as true.
 */
package com.xiaomi.vip.protocol;

public class LevelExtInfo extends PromptInfo{
    //默认开启
    public boolean enabled = true;
}
