/*
 * Display settings for a level: a font size, a unit string (with constants for dp and px), left
 * and bottom paddings, and a local layer index.
 */
package com.xiaomi.vip.protocol;

public class LevelConfig implements IProtocol{

    public static final String UNIT_DP = "dp";
    public static final String UNIT_PX = "px";
    
    public float fontSize;
    public String unit;
    public int leftPadding;
    public int bottomPadding;

    /**
     * Any levelLayer of zero or more means the local layer is added, and only negative values skip
     * it, so a fresh instance with levelLayer 0 returns true.
     */
    public boolean needAddLocalLevelLayer(){
        return this.levelLayer >= 0;
    }
    
    //用于标识本地的定制层级，可变动
    public int levelLayer;
}
