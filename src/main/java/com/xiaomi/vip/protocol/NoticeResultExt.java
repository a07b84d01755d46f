/*
 * Text for the notice popup: its title and the acknowledge button label, both printed by toString.
 */
package com.xiaomi.vip.protocol;

public class NoticeResultExt implements IProtocol {
    //注意事项弹窗标题
    public String title;

    //注意事项"我知道了"按钮文字
    public String okBtnText;

    @Override
    public String toString() {
        return "NoticeResultExt{" +
                "title='" + title + '\'' +
                ", okBtnText='" + okBtnText + '\'' +
                '}';
    }
}
