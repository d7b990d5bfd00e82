package com.renvifen.scanner;

import android.app.Application;

import com.renvifen.scanner.ad.advertising.CsjAdvManager;
import com.renvifen.scanner.wxapi.Constants;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Starts what every screen relies on: the ad SDK and the registered WeChat API.
 */
public class ScannerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CsjAdvManager.init(this);
        Constants.wx_api = WXAPIFactory.createWXAPI(this, Constants.APP_ID, true);
        Constants.wx_api.registerApp(Constants.APP_ID);
    }
}
