/*
 * Base activity that shows a shared title bar layout on full-screen pages with no action bar. It
 * locks the screen to portrait and draws under a transparent status bar with dark icons. It then
 * runs the same VIP and ad steps: a failed user-info request or a "vip" flag other than "1"
 * queries the ad setting, and a reply of 1 posts message 30, which loads an ad unless the user is
 * by then VIP. initTitle is static and looks up the bar's views in the activity it is given, so
 * that activity's layout must contain Back, Share, TvBack, TvShare and TvTitle.
 */
package com.renvifen.scanner.activity.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.renvifen.scanner.R;
import com.renvifen.scanner.ad.advertising.CSJAdvHelper;
import com.renvifen.scanner.ad.advertising.OnSuccessListener;
import com.renvifen.scanner.http.HttpManager;
import com.renvifen.scanner.http.HttpRequestCallBack;
import com.renvifen.scanner.http.javabean.AdPayJavaBean;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

public class TitleBarActivity extends AppCompatActivity {
    /**
     * Set by the user-info callback and read by the handler before any ad loads, so the ad is
     * skipped if the user is VIP by the time message 30 is handled.
     */
    private boolean isVIP = false;

    /**
     * With no Looper argument, the Handler uses the creating thread's looper, which is the main
     * thread here, so message 30 loads the ad on the UI thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 30:
                    if (!isVIP) {
                        CSJAdvHelper.loadCSJCPAdv(TitleBarActivity.this, "YOUR_CSJ_AD_CODE_ID", 0, new OnSuccessListener() {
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
            // False lets the Handler's own empty handleMessage run after this callback.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Makes the shared title bar layout the whole content. A later setContentView call on this
        // activity replaces it.
        setContentView(R.layout.titlebar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The transparent status bar needs API 21, which this check guards.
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
                String vip = SharedPreferencesUtil.getString(TitleBarActivity.this, "vip");
                // Only a successful request together with a stored flag of exactly "1" marks the
                // user VIP. Every other combination resets isVIP and queries the ad setting.
                if (!result || !vip.equals("1")) {
                    isVIP = false;
                    selectAd();
                } else {

                    isVIP = true;
                }
            }
        });

    }

    /**
     * Shows or hides the back and share icons and their labels, wires back to finish the given
     * activity, and sets the title text. A hidden icon is INVISIBLE rather than GONE, so it keeps
     * its space in the layout.
     */
    public static void initTitle(final Activity activity, boolean isVisibilityBack, boolean isVisibilityShare, String title) {
        // Both lookups return null when the activity's layout lacks these ids, and the
        // setVisibility calls below then throw.
        ImageView Back = activity.findViewById(R.id.Back);
        ImageView Share = activity.findViewById(R.id.Share);
        if (isVisibilityBack) {
            Back.setVisibility(View.VISIBLE);
        } else {
            Back.setVisibility(View.INVISIBLE);
        }

        if (isVisibilityShare) {
            Share.setVisibility(View.VISIBLE);
        } else {
            Share.setVisibility(View.INVISIBLE);
        }
        // each button's word shows with its button
        activity.findViewById(R.id.TvBack).setVisibility(Back.getVisibility());
        activity.findViewById(R.id.TvShare).setVisibility(Share.getVisibility());

        // Only Back gets a listener here, and it finishes the passed activity. Share gets no
        // listener in this method.
        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        TextView TVtitle = activity.findViewById(R.id.TvTitle);
        // Appending "" shows a null title as the text "null" instead of passing null to setText.
        TVtitle.setText(title + "");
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
     * Asks the server whether ads are enabled and turns the outcome into message 30 or 31 for
     * mHandler, so any ad loads on the handler's thread.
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
                // Gson yields null for an empty response body, which the null check below sends
                // down the 31 path.
                AdPayJavaBean adPayJavaBean = gson.fromJson(response, AdPayJavaBean.class);
                // An ad is shown only when editiongg equals 1. Errors, a body that is not JSON
                // (both reach onError) or any other value send 31.
                if (adPayJavaBean != null && adPayJavaBean.getEditiongg() == 1) {
                    mHandler.sendEmptyMessage(30);
                } else {
                    mHandler.sendEmptyMessage(31);
                }
            }
        });
    }

}
