/*
 * Holds the title, messages, input options and button labels of a dialog as public mutable fields.
 * It has no logic beyond a toString for logging and implements IProtocol as a plain data carrier.
 */
package com.xiaomi.vip.ui.web;

import com.xiaomi.vip.protocol.IProtocol;

public class JsDialogBuilder implements IProtocol {
    public String title;
    public boolean useInput;
    public String leadMessage;
    public String inputCaption;
    public String hint;
    public String inputContent;
    public boolean inputDigit;
    public String additionInfo;
    public String message;
    public String posText;
    public String negText;

    /**
     * String fields are printed inside single quotes, so a null shows as 'null' and an empty value
     * as ''.
     */
    @Override
    public String toString() {
        return "JsDialogBuilder{" +
                "title='" + title + '\'' +
                ", useInput=" + useInput +
                ", leadMessage='" + leadMessage + '\'' +
                ", inputCaption='" + inputCaption + '\'' +
                ", hint='" + hint + '\'' +
                ", inputContent='" + inputContent + '\'' +
                ", additionInfo='" + additionInfo + '\'' +
                ", message='" + message + '\'' +
                ", posText='" + posText + '\'' +
                ", negText='" + negText + '\'' +
                '}';
    }
}
