package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

/** Stand-in for the ad SDK's splash ad: a placeholder view that reports shown, then time over. */
public class TTSplashAd {
    private final View view;

    TTSplashAd(Context context) {
        view = PlaceholderAd.view(context);
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    public View getSplashView() {
        return view;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        TTAdNative.MAIN.post(() -> listener.onAdShow(view, 0));
        TTAdNative.MAIN.postDelayed(listener::onAdTimeOver, PlaceholderAd.PLAY_MILLIS);
    }
}
