/*
 * Drives the login screen through Robolectric: phone sign-in with an SMS code, sign-in on a second
 * number, sign-in through a separate QQ page whose result is fed back, a button that needs another
 * app, and the two agreement links. Each test starts its own LoginActivity, types into fields or
 * ticks the agreement box, clicks, and then checks the latest toast, the next started activity or
 * the saved preferences. The server field from AppTest supplies the expected SMS code and user id,
 * so those checks only pass when it answers for the same phone number the test typed.
 */
package com.renvifen.scanner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.renvifen.scanner.AppTest;
import com.renvifen.scanner.R;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.tencent.tauth.SignInActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

    /**
     * Replaces the whole text of the EditText with the given id; the cast throws
     * ClassCastException if that id names some other kind of view.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Compares by full class name the component of the intent that waitForStart returns for the
     * given activity.
     */
    private static void assertOpened(Activity from, Class<?> screen) {
        Intent next = waitForStart(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    @Test
    public void phoneSignInAsksForTheSmsCodeAndChecksIt() {
        LoginActivity login = start(LoginActivity.class);
        // With the phone field still empty, asking for a code must be refused with the
        // fill-in-your-phone toast.
        click(login, R.id.btn_login_getSmsCode);
        assertEquals("请填写手机号码", ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_login_tel, "13800000001");
        click(login, R.id.btn_login_getSmsCode);
        // The success toast is waited for rather than read at once, since it may arrive after the
        // click returns.
        waitForToast("获取验证码成功");
        type(login, R.id.et_login_SmsCode, "000000");
        click(login, R.id.btn_login);
        // The agreement box is checked before the code: a wrong code with the box unticked still
        // gets the agreement toast.
        assertEquals("请阅读并同意协议", ShadowToast.getTextOfLatestToast());

        ((CheckBox) login.findViewById(R.id.cb_Ready)).setChecked(true);
        click(login, R.id.btn_login);
        // Once the box is ticked, the wrong code 000000 reaches the code check and is refused.
        assertEquals("验证码有误", ShadowToast.getTextOfLatestToast());

        // The right code is the one the server recorded for this same number, so sign-in succeeds
        // and MainActivity opens.
        type(login, R.id.et_login_SmsCode, server.smsCode("13800000001"));
        click(login, R.id.btn_login);
        assertOpened(login, MainActivity.class);
        // A successful sign-in stores isLogin as the string 1 and user_id as the id the server
        // holds for this number.
        assertEquals("1", SharedPreferencesUtil.getString(login, "isLogin"));
        assertEquals(server.userId("13800000001"), SharedPreferencesUtil.getString(login, "user_id"));
    }

    @Test
    public void adminNumberNeedsTheAgreementAndCodeToo() {
        LoginActivity login = start(LoginActivity.class);
        // No code is requested or typed for this number, yet the login click still stops on the
        // agreement toast and then, once ticked, on the wrong-code toast.
        type(login, R.id.et_login_tel, "12300000000");
        click(login, R.id.btn_login);
        assertEquals("请阅读并同意协议", ShadowToast.getTextOfLatestToast());
        ((CheckBox) login.findViewById(R.id.cb_Ready)).setChecked(true);
        click(login, R.id.btn_login);
        assertEquals("验证码有误", ShadowToast.getTextOfLatestToast());
        // settle lets pending work run first, so a late start of another screen would be caught;
        // none may be queued.
        settle();
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** Signs in through the QQ stand-in's page as the QQ account qq, and answers the user id kept. */
    private String qqSignIn(String qq, String nickname) {
        LoginActivity login = start(LoginActivity.class);
        ((CheckBox) login.findViewById(R.id.cb_Ready)).setChecked(true);
        // The QQ button must start an activity for result with request code 11101; the intent it
        // carries is reused to open the sign-in page.
        click(login, R.id.login_qq);
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(11101, request.requestCode);
        // Robolectric records a start for result in both queues, so this drains the plain queue
        // and assertOpened later finds MainActivity instead of this request.
        shadowOf(login).getNextStartedActivity();

        SignInActivity page = start(SignInActivity.class, request.intent);
        // The page's form is the first child of its content view, with children 0 and 1 taking the
        // account and nickname and child 2 submitting, so a layout change there breaks these
        // lookups.
        ViewGroup form = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(qq);
        ((EditText) form.getChildAt(1)).setText(nickname);
        form.getChildAt(2).performClick();
        // The page's result code and intent go back to the login activity as the answer to the
        // original request, as the system does when the page finishes.
        shadowOf(login).receiveResult(request.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        assertOpened(login, MainActivity.class);
        return SharedPreferencesUtil.getString(login, "user_id");
    }

    @Test
    public void qqSignInKeepsEachQqAccountApart() {
        // Signing in twice as 10001 must give the same user id, while 10002 with the same nickname
        // must get a different one, so the id follows the account and not the nickname.
        String first = qqSignIn("10001", "小明");
        assertEquals("the same account again", first, qqSignIn("10001", "小明"));
        assertNotEquals("another account with the same nickname", first, qqSignIn("10002", "小明"));
    }

    @Test
    public void weChatSignInNeedsTheWeChatApp() {
        LoginActivity login = start(LoginActivity.class);
        // Unticked, the button gives the agreement toast; ticked, it gives the not-installed toast
        // because no such client is installed under Robolectric.
        click(login, R.id.login_wechat);
        assertEquals("请阅读并同意协议", ShadowToast.getTextOfLatestToast());
        ((CheckBox) login.findViewById(R.id.cb_Ready)).setChecked(true);
        click(login, R.id.login_wechat);
        assertEquals("未检测到微信客户端，请下载微信客户端后重试！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agreementScreensShowTheirPages() {
        LoginActivity login = start(LoginActivity.class);
        // Row i pairs the title the agreement screen must show with the URL its WebView must load;
        // links[i] is the text view that opens it.
        String[][] screens = {{"用户协议", "http://smy.backend.example/xy/yhxy.txt"}, {"隐私协议", "http://smy.backend.example/xy/ysxy.txt"}};
        int[] links = {R.id.login_tv2, R.id.login_tv3};
        for (int i = 0; i < 2; i++) {
            click(login, links[i]);
            // follow is given the login and returns, as an Activity, the screen that the click
            // opened.
            Activity agreement = follow(login);
            assertEquals(screens[i][0], ((TextView) agreement.findViewById(R.id.TvTitle)).getText().toString());
            // Robolectric's WebView shadow reports the last URL it was given, so the check does
            // not fetch the page.
            assertEquals(screens[i][1], shadowOf((android.webkit.WebView) agreement.findViewById(R.id.webview1)).getLastLoadedUrl());
            click(agreement, R.id.Back);
            // Back must finish the agreement screen; the loop then clicks the next link on the
            // same login.
            assertTrue(agreement.isFinishing());
        }
    }
}
