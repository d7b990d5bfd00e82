/*
 * Callback through which the scan record list reports a long-pressed row position.
 */
package com.renvifen.scanner.activity.adapter.inte;

public interface FgMainCallBack {
    void onLongCallback(int position);
}
