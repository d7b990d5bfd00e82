package com.tencent.connect.auth;

import org.json.JSONObject;

/** Stand-in for the QQ SDK's token (not served by any registry): carries the signed-in user's profile. */
public class QQToken {
    private final JSONObject profile;

    public QQToken(JSONObject profile) {
        this.profile = profile;
    }

    public JSONObject getProfile() {
        return profile;
    }
}
