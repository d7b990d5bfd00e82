package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * Stand-in for the QQ SDK's profile request (not served by any registry): answers, later on the
 * main thread, with the profile that the stand-in's sign-in page returned.
 */
public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token.getProfile() == null) {
                listener.onError(new UiError(-1, "not signed in"));
            } else {
                listener.onComplete(token.getProfile());
            }
        });
    }
}
