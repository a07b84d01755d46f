/*
 * Protocol record for one level: the entry score, the extra score needed beyond it, a multiplier,
 * an answered-question threshold, special task types and an extension.
 */
package com.xiaomi.vip.protocol;

import java.util.Arrays;

public class LevelInfo implements IProtocol {
    public int id;
    // 进入该等级所需分数
    public int score;
    // 超过该等级后需要超过多少分才可以进入下一等级
    public int tScore;
    // 等级积分系数
    public int sMul;
    // 历史答对多少道题后，在达到该等级后，去除限制
    public int dTNum;
    // 任务特殊类型
    public Specials[] specials;
    public LevelExtInfo ext;

    @Override
    public String toString() {
        // Arrays.toString prints specials element by element, and prints "null" for a null array
        // instead of an array identity string.
        return "LevelInfo{" +
                "id=" + id +
                ", score=" + score +
                ", tScore=" + tScore +
                ", sMul=" + sMul +
                ", dTNum=" + dTNum +
                ", specials=" + Arrays.toString(specials) +
                ", ext=" + ext +
                '}';
    }

}
