/*
 * Shared integer constants used to tag ads: one standalone value and three codes numbered 0 to 2.
 */
package com.renvifen.scanner.ad.advertising;

/**
 * 广告常量
 */
public class AdvConstant {

    public static final int CSJ_TYPE = 11;

    public static final int CSJ_VIDEO_TYPE = 0;

    public static final int CSJ_KP_TYPE = 1;

    public static final int CSJ_CP_TYPE = 2;


}
