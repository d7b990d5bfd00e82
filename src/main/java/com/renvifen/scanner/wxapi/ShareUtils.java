/*
 * Sends a file to the WeChat or QQ app through an ACTION_SEND intent aimed at that app's package.
 * It first checks that the package is installed, and if not it shows a toast and sends nothing.
 * Both public methods differ only in the package and the message.
 */
package com.renvifen.scanner.wxapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.renvifen.scanner.utils.ToastUtils;

import java.io.File;

/**
 * Hands a file to the WeChat or QQ app's share screen.
 */
public class ShareUtils {

    public static void shareWechatFriend(Context context, File file) {
        share(context, file, "com.tencent.mm", "您还没有安装微信，请先安装微信客户端");
    }

    public static void shareQQFriend(Context context, File file) {
        share(context, file, "com.tencent.mobileqq", "您还没有安装QQ，请先安装QQ客户端");
    }

    private static void share(Context context, File file, String appPackage, String notInstalled) {
        try {
            // getPackageInfo throws when the package is absent, which is the only installed-check
            // made.
            context.getPackageManager().getPackageInfo(appPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            ToastUtils.showToast(context, notInstalled);
            return;
        }
        // FileProvider builds a content URI under the authority packageName.fileprovider; it
        // throws unless the manifest declares a provider with that authority whose paths cover the
        // file.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(appPackage);
        // Any MIME type is declared, so the same intent serves PDF, Word, Excel or picture files.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open the content URI; NEW_TASK allows starting
        // from a context that is not an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
