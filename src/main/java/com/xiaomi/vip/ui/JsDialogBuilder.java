/*
 * Holds the settings of a dialog: a title, optional input-field options, messages and button
 * texts. JsConstants serializes a default instance into the script's DialogBuilder object, and
 * create() turns it back into JSON.
 */
package com.xiaomi.vip.ui;

import com.xiaomi.vip.protocol.IProtocol;

public class JsDialogBuilder implements IProtocol {

    public String title;
    /**
     * Both booleans start false and all strings start null in the instance that JsConstants
     * serializes.
     */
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
