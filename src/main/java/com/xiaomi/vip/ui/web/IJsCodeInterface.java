/*
 * Supplies JavaScript injected at page start and page finish; null means nothing to inject.
 */
package com.xiaomi.vip.ui.web;

public interface IJsCodeInterface {

    String injectJsOnPageStart();

    String injectJsOnPageFinish();

}
