/*
 * Client texts for the traffic-pieces screens: the exchange dialog title, message template and
 * buttons, toasts for the locked and grey states, the number-choice title and the help page texts.
 */
package com.xiaomi.vip.protocol;

public class TrafficPiecesExtInfo implements IProtocol {
    public String exchangeTitle;
    public String exchangeMessageTemplate;
    public String positiveBtnText;
    public String neutralBtnText;
    public String lockedToast;
    public String grayToast;
    public String piscesUnit;
    public String htmlTemplate;

    public String chooseNumberTitle; // 标题如: 流量已兑换完成, 请选择要充值到的手机号码
    public String helpTitle; // 惠星概述标题
    public String helpBody; // 惠星概述内容
    public String helpOK; // 了解按钮文字
    public String helpButtonCaption; // 需要在惠星规则页面显示一个按钮
}
