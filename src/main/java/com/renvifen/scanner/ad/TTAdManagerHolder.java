/*
 * Keeps one rewarded video ad for the whole app. initAd starts a load, and showVedio either plays
 * a loaded ad at once or records the activity so the load callback plays it. Each loaded ad is
 * played at most once, because its reference is cleared before it is shown. The reward verdict
 * goes to whatever callback was set last, and a load error reports false.
 */
package com.renvifen.scanner.ad;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.renvifen.scanner.ad.advertising.CsjAdvManager;
import com.renvifen.scanner.view.dialog.AdVideoCallBack;

/**
 * Loads and shows the rewarded video; the callback set last hears whether the reward was earned.
 */
public class TTAdManagerHolder {
    private static TTAdManagerHolder instance;
    /**
     * Holds the loaded ad until it is shown, then is cleared.
     */
    private TTRewardVideoAd rewardVideoAd;
    /**
     * This is the activity that asked to show before the ad finished loading. It is cleared once
     * used or when loading fails.
     */
    private Activity showOnLoad;
    private AdVideoCallBack callBack;

    public static synchronized TTAdManagerHolder getInstance() {
        if (instance == null) {
            instance = new TTAdManagerHolder();
        }
        return instance;
    }

    public void setCallBack(AdVideoCallBack callBack) {
        this.callBack = callBack;
    }

    public void initAd(Activity activity) {
        CsjAdvManager.createTTAdNative(activity).loadRewardVideoAd(
                CsjAdvManager.getAdSlot("YOUR_CSJ_VIDEO_CODE_ID", 1080, 1920), new TTAdNative.RewardVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        // A failed load drops the pending show request and reports no reward, so a
                        // waiting caller still gets an answer.
                        showOnLoad = null;
                        answer(false);
                    }

                    @Override
                    public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                        ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                            @Override
                            public void onAdShow() {
                            }

                            @Override
                            public void onRewardVerify(boolean rewardVerify) {
                                answer(rewardVerify);
                            }

                            @Override
                            public void onAdClose() {
                            }
                        });
                        // The listener is attached before the ad is stored, so the verdict reaches
                        // answer even when the ad is shown right away.
                        rewardVideoAd = ad;
                        if (showOnLoad != null) {
                            showVedio(showOnLoad);
                        }
                    }
                });
    }

    /**
     * Shows the loaded video, or shows it as soon as it is loaded.
     */
    public void showVedio(Activity activity) {
        if (rewardVideoAd == null) {
            showOnLoad = activity;
            return;
        }
        showOnLoad = null;
        TTRewardVideoAd ad = rewardVideoAd;
        // Clearing the field before showing means a second showVedio call waits for a new initAd
        // instead of replaying this ad.
        rewardVideoAd = null;
        ad.showRewardVideoAd(activity);
    }

    /**
     * With no callback set, the verdict is dropped.
     */
    private void answer(boolean rewarded) {
        if (callBack != null) {
            callBack.callback(rewarded);
        }
    }
}
