/*
 * Wraps ad SDK setup. init builds a fixed TTAdConfig and starts TTAdSdk, createTTAdNative hands
 * out a single shared TTAdNative, and getAdSlot builds a slot request for a code ID and size. Both
 * init and createTTAdNative work through the manager that TTAdSdk returns.
 */
package com.renvifen.scanner.ad.advertising;

import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;

public class CsjAdvManager {

    private static final String TAG = "CsjAdvManager";
    /**
     * Static and created once. The context passed on the first createTTAdNative call is the one it
     * is built with, and later contexts are ignored.
     */
    private static TTAdNative mTTAdNative;

    public CsjAdvManager() {
    }

    /**
     * 初始化穿山甲广告sdk
     */
    public static void init(Context context) {
        // Any exception from setup is logged and swallowed, so callers get no signal that init
        // failed.
        try {
            TTAdSdk.init(context, buildConfig(context));

            TTAdSdk.getAdManager().requestPermissionIfNecessary(context);
        } catch (Exception e) {
            Log.e(TAG, "CsjAdvManager>init()：" + e.getMessage());
            e.printStackTrace();
        }
    }

    private static TTAdManager getTTAdManager() {
        TTAdManager sTTAdManager = null;
        try {
            // If the SDK throws, the error is logged and null is returned.
            sTTAdManager = TTAdSdk.getAdManager();
        } catch (Exception e) {
            Log.e(TAG, "CsjAdvManager>getTTAdManager()：" + e.getMessage());
            e.printStackTrace();
        }
        return sTTAdManager;
    }

    /**
     * 配置穿山甲的广告sdk参数
     */
    private static TTAdConfig buildConfig(Context context) {
        return new TTAdConfig.Builder()
                .appId("YOUR_CSJ_APP_ID")
                .useTextureView(true) //使用TextureView控件播放视频,默认为SurfaceView,当有SurfaceView冲突的场景，可以使用TextureView
                .allowShowNotify(true) //是否允许sdk展示通知栏提示,若设置为false,则sdk不会弹出通知栏提示,同时也不会自动处理下载;若开发者想自己处理通知栏下载及应用间跳转等,可使用该接口拿到广告详情信息
                .allowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
                .directDownloadNetworkType(4, 3) //允许直接下载的网络状态集合
                .supportMultiProcess(true) //是否支持多进程,true支持
                .needClearTaskReset()
                .build();

    }

    /**
     * 创建穿山甲广告实例
     */
    public static TTAdNative createTTAdNative(Context context) {
        // Lazy creation. After the first successful call, every call returns the cached instance.
        if (mTTAdNative == null) {
            mTTAdNative = getTTAdManager().createAdNative(context);
        }

        return mTTAdNative;
    }

    public static AdSlot getAdSlot(String codeId, int width, int height) {
        AdSlot adSlot = null;
        // A null or empty codeId logs an error and returns null, so callers must check the slot
        // before requesting an ad.
        if (null != codeId && !"".equals(codeId)) {
            adSlot = new AdSlot.Builder()
                    .setCodeId(codeId) //广告孔位id
                    .setSupportDeepLink(true)//是否支持 DeepLink 跳转的原生处理
                    .setExpressViewAcceptedSize(width, height) //模板广告需要设置期望个性化模板广告的大小,单位dp,代码位是否属于个性化模板广告，请在穿山甲平台查看
                    .build();
        } else {
            Log.e(TAG,"广告ID是空的！！");
        }

        return adSlot;
    }
}
