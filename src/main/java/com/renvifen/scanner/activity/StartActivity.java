/*
 * Shows the launch screen, then opens MainActivity when the stored "isLogin" flag is "1", or
 * LoginActivity otherwise. With a network connection it first asks the server through HttpManager
 * whether to show an ad. The callback posts the answer to mHandler as message 0, which loads a
 * splash ad, or message 1, which runs a countdown on the skip button, so the choice is applied on
 * the main thread. Without a connection the countdown starts at once. The countdown, the skip
 * button and the ad callbacks lead to startActivity() or goToActivity(), and both of those finish
 * this activity.
 */
package com.renvifen.scanner.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.MainThread;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.google.gson.Gson;
import com.renvifen.scanner.R;
import com.renvifen.scanner.http.HttpManager;
import com.renvifen.scanner.http.javabean.AdPayJavaBean;
import com.renvifen.scanner.utils.NetWorkUtils;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

public class StartActivity extends Activity implements View.OnClickListener {

    /**
     * Seconds shown on the skip button. With a 1 s delay and a 1 s period, the ticks at 1, 2 and 3
     * s give 1, 0 and -1, and navigation happens at -1, so the screen lasts about 3 s.
     */
    private int recLen = 2;
    private Button btn_skip;
    private RelativeLayout layout;
    /**
     * A TimerTask can be scheduled only once and a cancelled Timer can't schedule again. The task
     * is scheduled at most once per instance: in onCreate when offline, or in message 1 when
     * online.
     */
    private Timer timer = new Timer();
    private TimerTask task;
    /**
     * Re-read from SharedPreferences on each navigation. Only "1" counts as logged in; any other
     * value, including the default "0", leads to the login screen.
     */
    private String islogin = "0";
    private FrameLayout mSplashContainer;
    private boolean isAd = false;
    private ImageView imageView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        initView();
        // The task must exist before the offline branch or message 1 schedules it.
        initTask();
        //http请求确定是否需要广告
        if (NetWorkUtils.isNetworkConnected(StartActivity.this))
            selectAd();

        else {
            // Offline: the ad check is skipped and the countdown runs directly.
            mSplashContainer.setVisibility(View.GONE);
            btn_skip.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            timer.schedule(task, 1000, 1000);
        }
    }

    private void initView() {
        mSplashContainer = findViewById(R.id.splash_container);
        imageView = findViewById(R.id.start_img);
        imageView.setVisibility(View.GONE);
        layout = findViewById(R.id.activity_start_layout);
        btn_skip = findViewById(R.id.btn_skip);
        btn_skip.setOnClickListener(this);
        btn_skip.setText(recLen + "\n" + "跳过");
    }

    /**
     * TimerTask.run executes on the Timer's background thread, so the body is posted with
     * runOnUiThread to change the button and start the next activity.
     */
    private void initTask() {
        task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recLen--;
                        btn_skip.setText(recLen + "\n" + "跳过");
                        // Cancelling the timer first stops later ticks from calling startActivity
                        // again after finish.
                        if (recLen < 0) {
                            timer.cancel();
                            btn_skip.setVisibility(View.GONE);
                            startActivity();
                        }
                    }
                });
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {
        // Skip navigates at once; the timer that is still running is stopped by onDestroy after
        // finish.
        switch (v.getId()) {
            case R.id.btn_skip:
                startActivity();
                break;
        }
    }

    /**
     * Overloads Activity.startActivity(Intent) with a variant that takes no arguments. The calls
     * inside pass an Intent, so they reach the framework method.
     */
    private void startActivity() {
        islogin = SharedPreferencesUtil.getString(this, "isLogin", "0");
        if (islogin.equals("1"))
            startActivity(new Intent(StartActivity.this, MainActivity.class));
        else startActivity(new Intent(StartActivity.this, LoginActivity.class));
        finish();
    }

    private void selectAd() {
        // A network error, a null bean (as Gson returns for an empty body) or an editiongg value
        // other than 1 all post message 1, the countdown. Only editiongg == 1 posts message 0, the
        // ad.
        HttpManager.getInstance().httpSelectAdPay(this, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("-SelectAdPay onErr", e.toString());
                mHandler.sendEmptyMessage(1);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("-SelectAdPay onSu", response);
                AdPayJavaBean bean = new Gson().fromJson(response, AdPayJavaBean.class);
                if (bean != null) {
                    if (bean.getEditiongg() == 1)
                        mHandler.sendEmptyMessage(0);
                    else
                        mHandler.sendEmptyMessage(1);
                } else {
                    mHandler.sendEmptyMessage(1);
                }

            }
        });
    }

    private void loadAD() {
        TTAdManager ttAdManager = TTAdSdk.getAdManager();
        final TTAdNative mTTAdNative = ttAdManager.createAdNative(this);
        // Requests a 1080x1920 splash ad. On this path the countdown is never scheduled, so its
        // error, timeout, skip and time-over callbacks below each call goToActivity to move on.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_SPLASH_CODE_ID")
                .setImageAcceptedSize(1080, 1920)
                .build();
        //加载开屏广告
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            @MainThread
            public void onError(int i, String s) {
                goToActivity();
            }

            @Override
            @MainThread
            public void onTimeout() {
                goToActivity();
            }

            @Override
            @MainThread
            public void onSplashAdLoad(TTSplashAd splashAd) {
                // A null ad returns before any view or listener is attached.
                if (splashAd == null) {
                    return;
                }
                View view = splashAd.getSplashView();
                // The ad view is attached only while the activity is still alive; otherwise the
                // app moves on at once.
                if (view != null && mSplashContainer != null && !StartActivity.this.isFinishing()) {
                    mSplashContainer.removeAllViews();
                    mSplashContainer.addView(view);
                }
                else {
                    goToActivity();
                }
                //设置SplashView的交互监听器
                splashAd.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdShow(View view, int type) {

                    }

                    @Override
                    public void onAdSkip() {
                        goToActivity();
                    }

                    @Override
                    public void onAdTimeOver() {
                        goToActivity();
                    }

                });

            }
        });
    }

    /**
     * Same routing as startActivity(), but it also empties the splash container so the ad view is
     * detached before finish.
     */
    private void goToActivity() {
        islogin = SharedPreferencesUtil.getString(this, "isLogin", "0");
        if (islogin.equals("1")) {
            startActivity(new Intent(StartActivity.this, MainActivity.class));
            if (mSplashContainer != null)
                mSplashContainer.removeAllViews();

        }
        else {
            startActivity(new Intent(StartActivity.this, LoginActivity.class));
            if (mSplashContainer != null)
                mSplashContainer.removeAllViews();

        }
        finish();
    }

    /**
     * Created during construction, which runs on the main thread, so it uses the main Looper, and
     * the HTTP answer changes the views there. Message 0 chooses the ad, 1 the countdown, and 11
     * navigates directly.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // an answer that arrives after the user has left the splash starts nothing
            if (isFinishing() || isDestroyed()) {
                return false;
            }

            switch (msg.what) {
                case 0:
                    isAd = true;
                    mSplashContainer.setVisibility(View.VISIBLE);
                    btn_skip.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                    loadAD();
                    break;
                case 1:
                    isAd = false;
                    mSplashContainer.setVisibility(View.GONE);
                    btn_skip.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                    // Once onDestroy has nulled timer and task, the countdown can't be scheduled,
                    // so a delayed message 11 navigates after 1 s instead.
                    if (timer != null && task != null)
                        timer.schedule(task, 1000, 1000);
                    else
                        mHandler.sendEmptyMessageDelayed(11, 1000);
                    break;
                case 11:
                    startActivity();
                    break;
            }

            return false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks. Nulling both fields is what the null check in message 1
        // tests.
        if (timer != null && task != null) {
            task.cancel();
            timer.cancel();
            task = null;
            timer = null;
        }
    }
}
