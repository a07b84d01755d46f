/*
 * Issues a data request identified by its name and positional parameters.
 */
package com.xiaomi.vip.ui.web;

public interface IDataSource {

    void requestData(String reqId, Object... params);

}
