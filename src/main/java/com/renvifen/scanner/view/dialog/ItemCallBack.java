package com.renvifen.scanner.view.dialog;

/**
 * Receives the title of the chosen share target.
 */
public interface ItemCallBack {
    void itemCallback(String title);
}
