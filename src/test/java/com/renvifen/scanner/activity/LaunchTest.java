/*
 * Tests the splash screen. It checks the skip-button countdown, then the hand-off to
 * LoginActivity, or to MainActivity for a signed-in user. It also covers three cases that must not
 * stop the countdown: no network, an ad-check answer that is not JSON, and an ad shown first.
 * Finally, leaving before the ad check answers must start nothing.
 */
package com.renvifen.scanner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.renvifen.scanner.AppTest;
import com.renvifen.scanner.R;
import com.renvifen.scanner.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends AppTest {

    /**
     * Starts the activity named by the manifest's launcher intent, so the tests follow whichever
     * class the app launches with.
     */
    private Activity launch() throws Exception {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return start(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
    }

    @Test
    public void splashCountsDownThenOpensLogin() throws Exception {
        Activity start = launch();
        // The countdown begins at 2 with the label "跳过" on a second line.
        assertEquals("2\n跳过", ((Button) start.findViewById(R.id.btn_skip)).getText().toString());
        // waitFor keeps idling the main looper, so the countdown runs out and the next activity is
        // started.
        Intent next = waitForStart(start);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void withoutNetworkTheSplashStillCountsDown() throws Exception {
        android.net.ConnectivityManager manager = context().getSystemService(android.net.ConnectivityManager.class);
        // With no active network, the splash must still reach the login screen.
        shadowOf(manager).setActiveNetworkInfo(null);
        Activity start = launch();
        assertEquals(LoginActivity.class.getName(), waitForStart(start).getComponent().getClassName());
    }

    @Test
    public void anAdCheckAnswerThatIsNotJsonStillCountsDown() throws Exception {
        // A gateway-style HTML page in place of JSON must not block the countdown.
        server.answerNext("appEdition/selectAdPay", "<html><body>502 Bad Gateway</body></html>");
        Activity start = launch();
        assertEquals(LoginActivity.class.getName(), waitForStart(start).getComponent().getClassName());
    }

    @Test
    public void leavingBeforeTheAdCheckAnswersStartsNothing() throws Exception {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // Answers are held so the ad check is still unanswered when the user leaves.
        server.holdAnswers();
        ActivityController<StartActivity> controller = launch(StartActivity.class, launcher);
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        server.releaseAnswers();
        // The held answer is released after destroy, then given time to arrive.
        settle();
        // Runs past the 2-second countdown, so a timer left running would start an activity now.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void signedInUserSkipsToMainScreen() throws Exception {
        // With isLogin set to "1", skipping leads to the main screen instead of login.
        SharedPreferencesUtil.putString(context(), "isLogin", "1");
        Activity start = launch();
        click(start, R.id.btn_skip);
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withAdsOnTheSplashAdShowsBeforeSignIn() throws Exception {
        server.setAdsOn(true);
        try {
            Activity start = launch();
            // The ad view is added to splash_container as its single child.
            waitFor(() -> ((android.view.ViewGroup) start.findViewById(R.id.splash_container)).getChildCount() == 1);
            // peek leaves the started list unchanged; nothing may be started while the ad shows.
            assertEquals(null, shadowOf(start).peekNextStartedActivity());
            // After 3 seconds the ad gives way to login.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
            assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Ads are switched off again so the other tests see the default server.
            server.setAdsOn(false);
        }
    }
}
