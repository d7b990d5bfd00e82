/*
 * Loads a full-screen video ad for the given code id and shows it as soon as it loads. The
 * listener hears onFail with the interstitial type when loading fails, and onComplete once the ad
 * appears on screen.
 */
package com.renvifen.scanner.ad.advertising;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

/**
 * Loads and shows an interstitial ad.
 */
public class CSJAdvHelper {

    /**
     * @param type unused by the interstitial; kept for the callers' signature
     */
    public static void loadCSJCPAdv(final Activity activity, String codeId, int type, final OnSuccessListener listener) {
        CsjAdvManager.createTTAdNative(activity).loadFullScreenVideoAd(CsjAdvManager.getAdSlot(codeId, 300, 450),
                new TTAdNative.FullScreenVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        listener.onFail(AdvConstant.CSJ_CP_TYPE);
                    }

                    @Override
                    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                        ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                            @Override
                            public void onAdShow() {
                                // Completion is signalled on show, not on close, so the caller
                                // continues while the ad is still visible. Closing reports
                                // nothing.
                                listener.onComplete(AdvConstant.CSJ_TYPE, AdvConstant.CSJ_CP_TYPE, false);
                            }

                            @Override
                            public void onAdClose() {
                            }
                        });
                        // Showing happens inside the load callback, so the activity passed in must
                        // still be usable when loading finishes.
                        ad.showFullScreenVideoAd(activity);
                    }
                });
    }
}
