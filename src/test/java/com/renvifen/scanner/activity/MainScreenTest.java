/*
 * Tests the main screen and the screens reached from it: tab switching, the double back-press, the
 * first-run and update dialogs, and the home list's search, opening and deletion. Further tests
 * cover each row of the My tab and the about, feedback and invite-code screens. Each test signs in
 * a different phone number, so records and VIP state from one test do not leak into another on the
 * shared server.
 */
package com.renvifen.scanner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renvifen.scanner.AppTest;
import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.scan.ScanIdCardRecordActivity;
import com.renvifen.scanner.activity.scan.ScanTextRecordActivity;
import com.renvifen.scanner.camera.CustomCameraActivity;
import com.renvifen.scanner.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MainScreenTest extends AppTest {

    /**
     * The text of the first view with that id in the activity, which for list rows is the first
     * row.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsCameraAndBackTwiceToExit() {
        signedIn("13800000010");
        MainActivity main = start(MainActivity.class);
        ViewPager pager = main.findViewById(R.id.view_pager1);
        // lin_3 selects page 1 of the pager and marks the My tab selected; lin_2 starts the camera
        // rather than changing pages.
        click(main, R.id.lin_3);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.main_my).isSelected());
        click(main, R.id.lin_1);
        assertEquals(0, pager.getCurrentItem());
        click(main, R.id.lin_2);
        assertEquals(CustomCameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The first back press only shows "再按一次退出程序" and keeps the activity open.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The toast is cleared so the assertion below sees only the toast from the second press.
        ShadowToast.reset();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Two seconds after the first press the window has lapsed, so the second press counts as a
        // first press again and does not exit.
        assertEquals("the first press is asked again after 2 s", "再按一次退出程序", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstRunShowsVipInfoAndNewVersionDialog() {
        signedIn("13800000011");
        // isFirst set to "1" makes the main screen show the VIP info dialog at once.
        SharedPreferencesUtil.putString(context(), "isFirst", "1");
        // Version 2 above the app's own makes the server offer an update with this file address.
        server.setNewVersion(2, "http://files.scanner.example/files/scanner-2.apk", "修复问题");
        try {
            MainActivity main = start(MainActivity.class);
            AlertDialog info = dialog("VIP会员特权");
            // The update dialog appears only after the server's version answer arrives, so it is
            // waited for.
            waitFor(() -> dialog("新版本") != null);
            AlertDialog update = dialog("新版本");
            update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Accepting the update opens the file address as the data of a viewing intent.
            assertEquals("http://files.scanner.example/files/scanner-2.apk", shadowOf(main).getNextStartedActivity().getDataString());
            info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(VipCenterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            // Once shown, the first-run flag is stored as "0" so the dialog does not come back.
            assertEquals("0", SharedPreferencesUtil.getString(main, "isFirst"));
        } finally {
            // The default version answer is restored for the other tests.
            server.setNewVersion(0, null, null);
        }
    }

    @Test
    public void homeListsSearchesOpensAndDeletesRecords() throws Exception {
        signedIn("13800000012");
        // Records are made through the app's own upload: imgType 1 becomes a PDF record and
        // imgType 0 a text record.
        upload(1, picture("CARD"));
        upload(0, picture("HELLO"));
        MainActivity main = start(MainActivity.class);
        RecyclerView list = main.findViewById(R.id.main_fragment_recycler_view);
        // The list fills from the server's answer, so the test waits for both rows.
        waitFor(() -> list.getChildCount() == 2);
        // These read the first row, which is the imgType 0 upload made second, so the newer record
        // is listed first.
        assertEquals("文字识别", text(main, R.id.mainfg_item_type));
        assertEquals("扫描", text(main, R.id.mainfg_item_types));
        assertEquals("1页", text(main, R.id.mainfg_item_page));

        EditText search = main.findViewById(R.id.fg_main_search);
        // Typing filters the rows by their type label; "PDF" leaves only the "PDF制作" row.
        search.setText("PDF");
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("PDF制作", ((TextView) list.getChildAt(0).findViewById(R.id.mainfg_item_type)).getText().toString());
        list.getChildAt(0).performClick();
        Intent record = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanIdCardRecordActivity.class.getName(), record.getComponent().getClassName());
        // A PDF record opens ScanIdCardRecordActivity with the file's address in the url extra.
        assertTrue(record.getStringExtra("url").endsWith(".pdf"));
        search.setText("文字");
        waitFor(() -> list.getChildCount() == 1 && "文字识别".equals(((TextView) list.getChildAt(0).findViewById(R.id.mainfg_item_type)).getText().toString()));
        list.getChildAt(0).performClick();
        Intent text = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanTextRecordActivity.class.getName(), text.getComponent().getClassName());
        // A text record opens ScanTextRecordActivity with the recognised text in the content
        // extra.
        assertEquals("HELLO", text.getStringExtra("content"));

        // A code of 0 on the delete answer is a refusal, so the app shows the retry toast and
        // keeps the row.
        server.answerNext("smyaContent/deleteSmyaContent", "{\"code\":0}");
        longPress(list.getChildAt(0));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_delete_btn_enter).performClick();
        waitForToast("删除失败，请重试");
        assertEquals("a record the server kept stays", 1, list.getChildCount());

        longPress(list.getChildAt(0));
        // A long press opens only the delete dialog; it must not also count as a click that opens
        // the record.
        assertNull("a long press only asks to delete", shadowOf(main).getNextStartedActivity());
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        delete.findViewById(R.id.dialog_delete_btn_enter).performClick();
        // With the "文字" filter still on, deleting its only match leaves no rows.
        waitFor(() -> list.getChildCount() == 0);
        search.setText("");
        // Clearing the search brings back only the PDF record, so the delete removed just its own
        // record.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("PDF制作", ((TextView) list.getChildAt(0).findViewById(R.id.mainfg_item_type)).getText().toString());
    }

    /** Holds a finger on the view past the long-press time, then lifts it. */
    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // One second of main-looper time passes the platform's long-press timeout, so the press
        // fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myTabShowsTheUserAndEachRowWorks() {
        String id = signedIn("13800000013");
        // VIP state is set on the server, so the My tab greets the user as a VIP once the user
        // info arrives.
        server.setVip(id, true);
        MainActivity main = start(MainActivity.class);
        waitFor(() -> text(main, R.id.my_vipTip_tv).startsWith("欢迎尊贵的VIP用户"));
        assertEquals("13800000013", text(main, R.id.my_nickname_tv));

        click(main, R.id.Rl_Clean);
        // Clearing the cache only shows a toast.
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        click(main, R.id.Rl_Customer);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The customer-service row copies the contact number to the clipboard.
        assertEquals("1234567890", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(main, R.id.Rl_Evaluate);
        assertEquals("感谢您的支持！", ShadowToast.getTextOfLatestToast());
        // rows and screens pair by index: each row must open the screen at the same position.
        int[] rows = {R.id.Rl_About, R.id.Rl_feedback, R.id.Rl_Invite, R.id.open_vip_layout};
        Class<?>[] screens = {AboutActivity.class, FeedBackActivity.class, InviteCodeActivity.class, VipCenterActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(main, rows[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        click(main, R.id.Rl_Logout);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Logging out stores isLogin as "0", opens login and finishes the main screen.
        assertEquals("0", SharedPreferencesUtil.getString(main, "isLogin"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutFeedbackAndInviteCodeScreens() {
        signedIn("13800000014");
        AboutActivity about = start(AboutActivity.class);
        assertEquals("关于我们", text(about, R.id.TvTitle));
        assertEquals("扫描识别", text(about, R.id.about_name));
        assertEquals("版本 1.0", text(about, R.id.about_version));

        FeedBackActivity feedback = start(FeedBackActivity.class);
        // Empty feedback is refused with a toast before any request is sent.
        click(feedback, R.id.feedback_submit);
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.feedback_et)).setText("很好用");
        click(feedback, R.id.feedback_submit);
        waitForToast("感谢您的反馈");
        assertTrue(feedback.isFinishing());
        // The server's last stored feedback must end with the text typed.
        assertTrue(server.feedback().get(server.feedback().size() - 1).endsWith("很好用"));

        InviteCodeActivity invite = start(InviteCodeActivity.class);
        click(invite, R.id.invite_submit);
        assertEquals("请输入邀请码", ShadowToast.getTextOfLatestToast());
        ((EditText) invite.findViewById(R.id.invite_et)).setText("FRIEND1");
        click(invite, R.id.invite_submit);
        // An unknown code is refused by the server and the screen stays open for another try.
        waitForToast("邀请码无效");
        assertFalse(invite.isFinishing());
        // Once the server knows the code, resubmitting the same text succeeds and closes the
        // screen.
        server.addInviteCode("FRIEND1");
        click(invite, R.id.invite_submit);
        waitForToast("邀请码使用成功");
        assertTrue(invite.isFinishing());
    }
}
