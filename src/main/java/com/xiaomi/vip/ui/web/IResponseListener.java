/*
 * Receives response data tagged by an integer type; listeners here treat 0 as register info and 3
 * as request results.
 */
package com.xiaomi.vip.ui.web;

public interface IResponseListener {

    void onResponse(int type, ResponseData res);
}
