package com.renvifen.scanner.wxapi;

import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * WeChat: the app id and the API object that ScannerApplication creates and registers.
 */
public class Constants {
    public static final String APP_ID = "YOUR_WX_APP_ID";

    public static IWXAPI wx_api;
}
