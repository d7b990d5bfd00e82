package com.tencent.tauth;

/** Stand-in for the QQ SDK's sign-in listener (not served by any registry). */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();

    void onWarning(int code);
}
