package com.bytedance.sdk.openadsdk;

/** Stand-in for the ad SDK's settings: the builder keeps nothing that the stand-in would use. */
public class TTAdConfig {

    public static class Builder {
        public Builder appId(String appId) { return this; }

        public Builder useTextureView(boolean use) { return this; }

        public Builder allowShowNotify(boolean allow) { return this; }

        public Builder allowShowPageWhenScreenLock(boolean allow) { return this; }

        public Builder directDownloadNetworkType(int... types) { return this; }

        public Builder supportMultiProcess(boolean support) { return this; }

        public Builder needClearTaskReset(String... names) { return this; }

        public TTAdConfig build() { return new TTAdConfig(); }
    }
}
