/*
 * Drives the translate screen under Robolectric. One test checks the default languages, the
 * automatic translation of a text passed in the intent, that an edit survives pause and resume,
 * and a new translation after Spanish is picked. The other test checks the copy rules: empty text,
 * a failing translation, a user who is not VIP, then a VIP user copying both sides.
 */
package com.renvifen.scanner.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.renvifen.scanner.AppTest;
import com.renvifen.scanner.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TranslateTest extends AppTest {

    /**
     * Reads the box's current text trimmed, so the waits and assertions ignore surrounding
     * whitespace in the translation.
     */
    private static String text(TranslateActivity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void translatesAutomaticallyAndAgainForANewTarget() {
        signedIn("13600000001");
        ActivityController<TranslateActivity> controller = launch(TranslateActivity.class, new Intent().putExtra("translate_text", "Hello my friend"));
        TranslateActivity screen = controller.get();
        assertEquals("自动检测", ((Button) screen.findViewById(R.id.translate_from)).getText().toString());
        assertEquals("英语", ((Button) screen.findViewById(R.id.translate_to)).getText().toString());
        // Source and default target are both English, so the expected result is the same sentence;
        // waiting for it shows the automatic translation ran without any click.
        waitFor(() -> text(screen, R.id.translate_etString2).equals("Hello my friend"));
        ((EditText) screen.findViewById(R.id.translate_etString1)).setText("Hello, my friend");
        // Pausing and resuming the controller imitates leaving and returning; the source box must
        // still hold the user's edit, not the intent's original text.
        controller.pause().resume();
        assertEquals("an edit outlives leaving the screen", "Hello, my friend", text(screen, R.id.translate_etString1));

        click(screen, R.id.translate_to);
        pickMenu("西班牙语");
        assertEquals("西班牙语", ((Button) screen.findViewById(R.id.translate_to)).getText().toString());
        // The translation finishes asynchronously, so the test polls rather than reading right
        // after the pick; checking only the start and end allows any wording in between.
        waitFor(() -> text(screen, R.id.translate_etString2).toLowerCase().startsWith("hola"));
        assertTrue(text(screen, R.id.translate_etString2).endsWith("amigo"));
    }

    @Test
    public void copyIsForVipAndNeedsText() {
        String id = signedIn("13600000002");
        // Started without translate_text, so both boxes are empty and copying must refuse with a
        // toast.
        TranslateActivity empty = start(TranslateActivity.class);
        click(empty, R.id.translate_copy1);
        assertEquals("无可复制的内容", ShadowToast.getTextOfLatestToast());
        click(empty, R.id.translate_to);
        pickMenu("西班牙语");
        // With an empty source, picking a new target still triggers a translation, and it is
        // expected to fail with the retry toast.
        waitForToast("翻译失败，请重试");
        // The loading dialog from that failed attempt must be dismissed, not left open.
        assertFalse("the loading dialog closes", ShadowDialog.getLatestDialog().isShowing());

        TranslateActivity screen = start(TranslateActivity.class, new Intent().putExtra("translate_text", "Good morning"));
        waitFor(() -> !text(screen, R.id.translate_etString2).isEmpty());
        click(screen, R.id.translate_copy1);
        // This user is not VIP yet, so copying opens the VIP专享 dialog instead of filling the
        // clipboard.
        waitFor(() -> dialog("VIP专享") != null);

        // The same screen is reused after this change, so the VIP state must be read when the
        // button is clicked, not when the screen starts.
        server.setVip(id, true);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // The two arrays pair by index: the first copy button with the source box, the second with
        // the result box.
        int[] sides = {R.id.translate_copy1, R.id.translate_copy2};
        int[] texts = {R.id.translate_etString1, R.id.translate_etString2};
        for (int i = 0; i < 2; i++) {
            // Clearing toasts first makes the wait see this click's 复制成功, not the one left by the
            // previous pass.
            ShadowToast.reset();
            click(screen, sides[i]);
            waitForToast("复制成功");
            assertEquals(((EditText) screen.findViewById(texts[i])).getText().toString(),
                    clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }
}
