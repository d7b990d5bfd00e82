/*
 * Shows the first-run VIP benefits dialog from a single lazily made instance, and its positive
 * button opens VipCenterActivity.
 */
package com.renvifen.scanner.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.renvifen.scanner.activity.VipCenterActivity;

/**
 * The first-run dialog: what VIP membership gives, with a way to the VIP centre.
 */
public class InfoDialog {
    /**
     * Created on first getInstance; the class holds no other state, so sharing it across
     * activities carries nothing between calls.
     */
    private static InfoDialog instance;

    public static synchronized InfoDialog getInstance() {
        if (instance == null) {
            instance = new InfoDialog();
        }
        return instance;
    }

    /**
     * A new AlertDialog is built and shown on each call, so calling twice stacks two dialogs.
     */
    public void showVipDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("VIP会员特权")
                .setMessage("开通VIP后可无限次导出Word、Excel和PDF，一键翻译、复制识别结果，并免除广告。")
                .setPositiveButton("开通VIP", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Started from the activity passed in, so the VIP centre opens on top of
                        // it.
                        activity.startActivity(new Intent(activity, VipCenterActivity.class));
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }
}
