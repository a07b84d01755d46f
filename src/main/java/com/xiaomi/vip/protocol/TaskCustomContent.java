/*
 * One id and content pair, held as an array in TaskExtInfo.description.
 */
package com.xiaomi.vip.protocol;

public class TaskCustomContent implements IProtocol {
    public String id;
    public String content;

    @Override
    public String toString() {
        return "TaskCustomContent{" +
            "id='" + id + '\'' +
            ", content='" + content + '\'' +
            '}';
    }
}
