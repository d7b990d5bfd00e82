/*
 * Shows the share popup anchored to a view and forwards the chosen entry's title to one shared
 * ItemCallBack. The singleton keeps that callback between calls, so a screen must call setCallBack
 * before showPopupMenu, or the previous screen's listener gets the choice.
 */
package com.renvifen.scanner.view.dialog;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * The share menu: "分享到微信" and "分享到QQ"; the chosen title goes to the callback set last.
 */
public class ShareDialog {
    private static ShareDialog instance;
    /**
     * The one receiver for every popup; a later setCallBack replaces it, and it is read only when
     * an entry is clicked.
     */
    private ItemCallBack callBack;

    public static synchronized ShareDialog getInstance() {
        if (instance == null) {
            instance = new ShareDialog();
        }
        return instance;
    }

    public void setCallBack(ItemCallBack callBack) {
        this.callBack = callBack;
    }

    public void showPopupMenu(Activity activity, View anchor) {
        PopupMenu popupMenu = new PopupMenu(activity, anchor);
        popupMenu.getMenu().add("分享到微信");
        popupMenu.getMenu().add("分享到QQ");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // With no callback set, a click just closes the menu.
                if (callBack != null) {
                    callBack.itemCallback(String.valueOf(item.getTitle()));
                }
                // Returning true marks the click as handled.
                return true;
            }
        });
        popupMenu.show();
    }
}
