/*
 * Callback for an ad request: failure with a link type, or completion details.
 */
package com.renvifen.scanner.ad.advertising;

public interface OnSuccessListener {
    void onFail(int linkType);

    void onComplete(int adId, int adType, boolean showTimeOut);
}
