/*
 * Callback through which the plan list reports a tapped row's position.
 */
package com.renvifen.scanner.activity.adapter.inte;

public interface LayoutCallBack {
    void layoutBack(int pos);
}
