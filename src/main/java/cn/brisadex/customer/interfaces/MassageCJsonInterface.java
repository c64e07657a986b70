/*
 * Callback contract for JSON requests: one success handler taking any JsonRet, and three failure
 * handlers typed by ErrorData.
 */
package cn.brisadex.customer.interfaces;

import cn.brisadex.customer.entity.JsonRet;

public interface MassageCJsonInterface<RightData, ErrorData> {

    public void onRequestSuccess(JsonRet<?> jsonRet);

    public void onNotLoggedIn(JsonRet<ErrorData> jsonRet);

    public void onAuthFailed(JsonRet<ErrorData> jsonRet);

    public void onParamsError(JsonRet<ErrorData> jsonRet);
}
