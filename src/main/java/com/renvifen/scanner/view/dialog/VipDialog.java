/*
 * Shows the VIP-only notice with a button to VipCenterActivity and, when withVideo is set, a third
 * button that plays a rewarded video. The video's result is passed to the AdVideoCallBack stored
 * on this singleton. A screen sets that callback and then shows the dialog; since the callback is
 * read when the video reports, not when the dialog is built, a later setCallBack redirects the
 * result.
 */
package com.renvifen.scanner.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.renvifen.scanner.activity.VipCenterActivity;
import com.renvifen.scanner.ad.TTAdManagerHolder;

/**
 * Tells a non-VIP user that a feature is for VIP members, with a way to the VIP centre and, when
 * asked for, a rewarded video whose reward reaches the callback set last.
 */
public class VipDialog {
    private static VipDialog instance;
    /**
     * Shared by every dialog this instance shows; null means the video result is dropped.
     */
    private AdVideoCallBack callBack;

    public static synchronized VipDialog getInstance() {
        if (instance == null) {
            instance = new VipDialog();
        }
        return instance;
    }

    public void setCallBack(AdVideoCallBack callBack) {
        this.callBack = callBack;
    }

    public void showVipDialog(final Activity activity, boolean withVideo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("VIP专享")
                .setMessage("该功能为VIP会员专享，开通VIP后即可使用。")
                .setPositiveButton("开通VIP", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, VipCenterActivity.class));
                    }
                })
                .setNegativeButton("关闭", null);
        // Without the video button the dialog offers only the VIP centre or closing.
        if (withVideo) {
            builder.setNeutralButton("看视频免费使用", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The ad holder is set up with the activity before the video is shown.
                    TTAdManagerHolder holder = TTAdManagerHolder.getInstance();
                    holder.initAd(activity);
                    holder.showVedio(activity);
                    // The listener is registered after showVedio, so the result must arrive
                    // asynchronously for it to be caught.
                    holder.setCallBack(new AdVideoCallBack() {
                        @Override
                        public void callback(boolean isFinish) {
                            // Reads the field at reward time, so the receiver is whichever screen
                            // called setCallBack last.
                            if (callBack != null) {
                                callBack.callback(isFinish);
                            }
                        }
                    });
                }
            });
        }
        builder.show();
    }
}
