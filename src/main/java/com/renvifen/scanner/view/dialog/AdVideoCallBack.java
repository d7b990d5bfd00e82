package com.renvifen.scanner.view.dialog;

/**
 * Receives true once a rewarded video was watched to its reward, false when it failed.
 */
public interface AdVideoCallBack {
    void callback(boolean isFinish);
}
