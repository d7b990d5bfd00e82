/*
 * Checks the VIP centre's plan list and payment hand-off, and when ad screens appear for signed-in
 * users who are or are not VIP. The tests switch the server's ad and VIP flags and turn ads back
 * off in finally blocks, so later tests start with ads off even after a failed assertion. An ad is
 * found by adShown, which scans the dialogs Robolectric recorded for a showing one whose content
 * is a text view reading 广告. Waits go through waitFor and main-looper idling, so that timed ads
 * and delayed starts have run before anything is checked.
 */
package com.renvifen.scanner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvifen.scanner.AppTest;
import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.scan.ScanTextActivity;
import com.renvifen.scanner.camera.CustomCameraActivity;
import com.renvifen.scanner.http.HttpManager;
import com.renvifen.scanner.http.HttpRequestCallBack;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import okhttp3.Call;

public class VipAndAdsTest extends AppTest {

    /** True once the ad SDK's placeholder ("广告") is on screen. */
    private static boolean adShown() {
        // getShownDialogs also lists dialogs already dismissed, so isShowing is tested as well;
        // contentEquals compares characters, so any CharSequence type of the text matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View content = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            if (dialog.isShowing() && content instanceof TextView && "广告".contentEquals(((TextView) content).getText())) return true;
        }
        return false;
    }

    @Test
    public void vipCentreListsPlansAndPaysThroughTheH5PageOnly() {
        // signedIn returns the user id it sets up, kept to compare with the user id on the last
        // order.
        String id = signedIn("13700000001");
        ActivityController<VipCenterActivity> controller = launch(VipCenterActivity.class, null);
        VipCenterActivity centre = controller.get();
        RecyclerView plans = centre.findViewById(R.id.vip_recycler);
        // The plans load asynchronously; two rows are expected, with the first selected by
        // default.
        waitFor(() -> plans.getChildCount() == 2);
        assertTrue(plans.getChildAt(0).isSelected());
        plans.getChildAt(1).performClick();
        // Idling the main looper lets the click's change reach the rows before their selection is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(plans.getChildAt(0).isSelected());
        assertTrue(plans.getChildAt(1).isSelected());

        click(centre, R.id.vip_center_open);
        // Opening pays through an ACTION_VIEW intent whose URL carries the picked plan's amount:
        // the second plan gives total_amount 98.
        Intent pay = waitForStart(centre);
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("98", Uri.parse(pay.getDataString()).getQueryParameter("total_amount"));
        // Pausing and resuming, as on return from the pay page, moves the selection back to the
        // first plan, and the next order must then use that plan's 19.9, so the shown and ordered
        // plan stay in step.
        controller.pause().resume();
        waitFor(() -> plans.getChildAt(0).isSelected());
        click(centre, R.id.vip_center_open);
        assertEquals("back from the pay page, the plan shown as picked is ordered", "19.9", Uri.parse(waitForStart(centre).getDataString()).getQueryParameter("total_amount"));
        boolean[] answered = new boolean[1];
        // The callback only flags that getUserInfo answered; afterwards the saved vip flag is
        // still 0, because opening the pay page does not make the user paid.
        HttpManager.getInstance().setCallBack((data, success) -> answered[0] = true);
        HttpManager.getInstance().getUserInfo(centre);
        waitFor(() -> answered[0]);
        assertEquals("the billing stand-in leaves the user unpaid", "0", SharedPreferencesUtil.getString(centre, "vip"));
        // The last order the server recorded must carry this user's id.
        assertEquals(id, server.orders().get(server.orders().size() - 1).get("userid"));

        // With no plans, the screen's loading dialog must close before open is clicked, and the
        // click then gives the no-plans toast instead of paying.
        server.clearPlans();
        VipCenterActivity empty = start(VipCenterActivity.class);
        waitFor(() -> !((android.app.Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).isShowing());
        click(empty, R.id.vip_center_open);
        assertEquals("没有可充值的套餐", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void interstitialShowsForNonVipOnlyWhenAdsAreOn() throws Exception {
        String id = signedIn("13700000002");
        server.setAdsOn(true);
        try {
            // With ads on and a non-VIP user, AboutActivity shows the ad dialog, and after three
            // seconds of looper time it has closed.
            start(AboutActivity.class);
            waitFor(VipAndAdsTest::adShown);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertFalse(adShown());

            // Once the user is VIP the app must learn it first: the wait is for the saved vip flag
            // to become 1, then settle runs what remains before checking that no ad shows.
            server.setVip(id, true);
            start(AboutActivity.class);
            waitFor(() -> "1".equals(SharedPreferencesUtil.getString(context(), "vip")));
            settle();
            assertFalse("a VIP's screen asks for no ad", adShown());
        } finally {
            server.setAdsOn(false);
        }
    }

    @Test
    public void failedUserRequestRunsTheAdCheck() {
        // The saved id 999999 makes the user-info request fail, as the false callback shows;
        // AboutActivity then still shows the ad, so a failed request leaves the ad check running.
        SharedPreferencesUtil.putString(context(), "user_id", "999999");
        server.setAdsOn(true);
        try {
            // Boolean rather than boolean, so null means no answer has come yet.
            Boolean[] success = new Boolean[1];
            HttpManager.getInstance().setCallBack((data, ok) -> success[0] = ok);
            HttpManager.getInstance().getUserInfo(context());
            waitFor(() -> success[0] != null);
            assertFalse(success[0]);
            start(AboutActivity.class);
            waitFor(VipAndAdsTest::adShown);
        } finally {
            server.setAdsOn(false);
        }
        Exception[] error = new Exception[1];
        // A request to a path the server lacks must reach onError with the message HTTP 404;
        // onResponse throws so any page answer fails the test.
        HttpManager.getInstance().HttpRequest(context(), "http://api.example/fuzhu_web/missing", new HashMap<>(), new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                error[0] = e;
            }

            @Override
            public void onResponse(String response, int id) {
                throw new AssertionError("no such page: " + response);
            }
        });
        waitFor(() -> error[0] != null);
        assertEquals("HTTP 404", error[0].getMessage());
    }

    @Test
    public void cameraShotForNonVipWaitsForTheRewardedVideo() throws Exception {
        // For a non-VIP user with ads on, the shutter first shows the ad and starts nothing; only
        // after three seconds of looper time does ScanTextActivity start.
        signedIn("13700000003");
        server.setAdsOn(true);
        try {
            CustomCameraActivity camera = start(CustomCameraActivity.class);
            settle();
            // PictureCamera.picture is loaded with the file's bytes before the shutter is clicked.
            PictureCamera.picture = Files.readAllBytes(picture("AD").toPath());
            click(camera, R.id.btn_photo_aca);
            waitFor(VipAndAdsTest::adShown);
            assertNull(shadowOf(camera).peekNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(ScanTextActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.setAdsOn(false);
        }
    }
}
