/*
 * Base activity for full-screen pages with no action bar. It locks the screen to portrait, hides
 * the bar and draws under a transparent status bar with dark icons. On creation it requests user
 * info and registers a callback. When that request fails or the stored "vip" flag is not "1", the
 * callback queries the ad setting, and a reply of 1 posts message 30 to the handler, which loads
 * an ad unless the user has since been marked VIP. Message 31 and any other reply lead to nothing.
 */
package com.renvifen.scanner.activity.base;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.renvifen.scanner.ad.advertising.CSJAdvHelper;
import com.renvifen.scanner.ad.advertising.OnSuccessListener;
import com.renvifen.scanner.http.HttpManager;
import com.renvifen.scanner.http.HttpRequestCallBack;
import com.renvifen.scanner.http.javabean.AdPayJavaBean;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

public class NoTitleBarActivity extends AppCompatActivity {
    /**
     * Written by the user-info callback and checked again by the handler, so an ad that arrives
     * after the user is marked VIP is not loaded.
     */
    private boolean isVIP = false;

    /**
     * A Handler built without a Looper binds to the creating thread's looper, which is the main
     * thread for an activity field, so ad loading runs on the UI thread whatever thread the
     * network reply came from.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 30:
                    if (!isVIP) {
                        CSJAdvHelper.loadCSJCPAdv(NoTitleBarActivity.this, "YOUR_CSJ_AD_CODE_ID", 0, new OnSuccessListener() {
                            @Override
                            public void onComplete(int platform, int type, boolean isSuccess) {

                            }

                            @Override
                            public void onFail(int type) {

                            }
                        });
                    }
                    break;
                case 31:
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage, which is empty in
            // the base Handler.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // setStatusBarColor exists only from API 21, which this check guards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            //沉浸式透明状态栏
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        HttpManager.getInstance().getUserInfo(this);
        HttpManager.getInstance().setCallBack(new HttpRequestCallBack() {
            @Override
            public void callBack(String data, boolean result) {
                String vip = SharedPreferencesUtil.getString(NoTitleBarActivity.this, "vip");
                // When result is false, the check short-circuits and the stored flag is never
                // compared. When result is true, only the exact string "1" counts as VIP, so "0"
                // or "" still triggers the ad query.
                if (!result || !vip.equals("1")) {
                    isVIP = false;
                    selectAd();
                } else {
                    isVIP = true;
                }
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Asks the server whether ads are enabled and turns the reply into a handler message, 30 to
     * show an ad and 31 for nothing, so the ad call always runs through mHandler.
     */
    private void selectAd() {
        HttpManager.getInstance().httpSelectAdPay(this, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                mHandler.sendEmptyMessage(31);
            }

            @Override
            public void onResponse(String response, int id) {
                Gson gson = new Gson();
                // Gson returns null for an empty body, which the null check below treats like any
                // other non-1 reply.
                AdPayJavaBean adPayJavaBean = gson.fromJson(response, AdPayJavaBean.class);
                // An ad is shown only when editiongg equals 1. A request error, a body that is
                // not JSON (both reach onError) or any other value sends 31.
                if (adPayJavaBean != null && adPayJavaBean.getEditiongg() == 1) {
                    mHandler.sendEmptyMessage(30);
                } else {
                    mHandler.sendEmptyMessage(31);
                }
            }
        });
    }

}
