package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** The ad SDK stand-in's blank placeholder: a grey panel marked "广告" that plays for a few seconds. */
final class PlaceholderAd {
    static final long PLAY_MILLIS = 3000;

    static View view(Context context) {
        TextView view = new TextView(context);
        view.setText("广告");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.DKGRAY);
        return view;
    }

    /** Shows the placeholder over the activity, then runs onShow and, once it has played, onEnd. */
    static void play(Activity activity, Runnable onShow, Runnable onEnd) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(view(activity));
        dialog.setCancelable(false);
        dialog.show();
        TTAdNative.MAIN.post(onShow);
        TTAdNative.MAIN.postDelayed(() -> {
            dialog.dismiss();
            onEnd.run();
        }, PLAY_MILLIS);
    }
}
