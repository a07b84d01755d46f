/*
 * One answer choice with an id, content, feedback tips and a correct flag.
 */
package com.xiaomi.vip.protocol;

public class Option implements IProtocol {
    /**
     * The strings start as empty rather than null, so they stay non-null until a null is assigned.
     */
    public String id = "";
    public String content = "";
    public String tips = "";    //用于存储答错的反馈
    public boolean correct;     //该选项是否正确

    @Override
    public String toString() {
        return "Option{" +
                "id='" + id + '\'' +
                ", content='" + content + '\'' +
                ", tips='" + tips + '\'' +
                ", correct=" + correct +
                '}';
    }
}
