package com.renvifen.scanner.http;

/**
 * Receives the answer of HttpManager.getUserInfo: the response body and true on success, or the
 * error message and false.
 */
public interface HttpRequestCallBack {
    void callBack(String data, boolean success);
}
