/*
 * Covers the scanning screens end to end: the camera's modes and shutter routing, album picks,
 * text, table, ID-card and PDF recognition, the record screens and batch shooting. Pictures come
 * from AppTest's picture helper and reach the camera through PictureCamera's static fields,
 * uploads and scripted answers go through the server field, and downloads are found by file suffix
 * with downloaded. Many actions are VIP-only: assertVipDialog follows the prompt to
 * VipCenterActivity, after which the test marks the user VIP on the server and repeats the action.
 * Excel results are read with Apache POI through cells, Word files with XWPFWordExtractor.
 */
package com.renvifen.scanner.activity.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.renvifen.scanner.AppTest;
import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.VipCenterActivity;
import com.renvifen.scanner.camera.BatchCameraActivity;
import com.renvifen.scanner.camera.CustomCameraActivity;
import com.renvifen.scanner.camera.IdCardCameraActivity;
import com.renvifen.scanner.http.javabean.ScanFormJavaBean;
import com.renvifen.scanner.http.javabean.ScanTextJavaBean;
import com.renvifen.scanner.translate.TranslateActivity;
import com.renvifen.scanner.utils.SharedPreferencesUtil;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ScanTest extends AppTest {

    /**
     * Returns the class name of the next recorded start and consumes it; when nothing started, the
     * null intent throws NullPointerException.
     */
    private static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Gives the resource id Robolectric records for the view's current drawable, so icons can be
     * compared with R.drawable constants.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Loads the file's bytes into PictureCamera.picture, then clicks the shutter with the given
     * id.
     */
    private static void shoot(Activity camera, int shutter, File picture) throws Exception {
        PictureCamera.picture = Files.readAllBytes(picture.toPath());
        click(camera, shutter);
    }

    /**
     * Waits for the dialog found by the VIP专享 text, accepts it, checks that VipCenterActivity
     * opens, then resets Robolectric's dialog record so a later call cannot find this same dialog
     * again.
     */
    private static void assertVipDialog(Activity activity) {
        waitFor(() -> dialog("VIP专享") != null);
        dialog("VIP专享").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(VipCenterActivity.class.getName(), waitForStart(activity).getComponent().getClassName());
        org.robolectric.shadows.ShadowDialog.reset();
    }

    @Test
    public void cameraModesFlashAndShutterRouting() throws Exception {
        signedIn("13900000001");
        CustomCameraActivity camera = start(CustomCameraActivity.class);
        ImageView flash = camera.findViewById(R.id.camera_flash_img);
        // Each flash click toggles the icon, first to on and then back to off.
        click(camera, R.id.camera_flash_img);
        assertEquals(R.drawable.config_ocr_light_on, icon(flash));
        click(camera, R.id.camera_flash_img);
        assertEquals(R.drawable.config_ocr_light_off, icon(flash));

        // The picked mode tab turns camera_blue, and a shot in this mode opens ScanFormActivity
        // with a non-empty file at picpath.
        click(camera, R.id.ccamera_tv4);
        assertEquals(camera.getResources().getColor(R.color.camera_blue), ((TextView) camera.findViewById(R.id.ccamera_tv4)).getCurrentTextColor());
        shoot(camera, R.id.btn_photo_aca, picture("TABLE"));
        Intent table = shadowOf(camera).getNextStartedActivity();
        assertEquals(ScanFormActivity.class.getName(), table.getComponent().getClassName());
        assertTrue(new File(table.getStringExtra("picpath")).length() > 0);

        // Each mode gets a fresh camera: tab tv2 routes a shot to ScanTextActivity, tv3 opens
        // ScanIdCardActivity at once with no shot, and tv5 opens BatchCameraActivity and finishes
        // this camera.
        CustomCameraActivity handwriting = start(CustomCameraActivity.class);
        click(handwriting, R.id.ccamera_tv2);
        shoot(handwriting, R.id.btn_photo_aca, picture("TEXT"));
        assertEquals(ScanTextActivity.class.getName(), started(handwriting));

        CustomCameraActivity idCard = start(CustomCameraActivity.class);
        click(idCard, R.id.ccamera_tv3);
        assertEquals(ScanIdCardActivity.class.getName(), started(idCard));
        CustomCameraActivity regular = start(CustomCameraActivity.class);
        click(regular, R.id.ccamera_tv5);
        assertEquals(BatchCameraActivity.class.getName(), started(regular));
        assertTrue(regular.isFinishing());

        // With PictureCamera.busy set, after a surface change and a tap on the preview, the
        // shutter must start nothing; the flag is cleared in finally so later shots work.
        PictureCamera.busy = true;
        try {
            CustomCameraActivity busy = start(CustomCameraActivity.class);
            busy.surfaceChanged(((SurfaceView) busy.findViewById(R.id.preview)).getHolder(), PixelFormat.RGBX_8888, 1080, 1920);
            click(busy, R.id.preview);
            click(busy, R.id.btn_photo_aca);
            assertNull("a busy camera shoots nothing", shadowOf(busy).getNextStartedActivity());
        } finally {
            PictureCamera.busy = false;
        }
        // Answers are held while a camera is created and destroyed, then released and settled, so
        // a reply reaching a destroyed screen must not break the test.
        server.holdAnswers();
        ActivityController<CustomCameraActivity> left = launch(CustomCameraActivity.class, null);
        left.pause().stop().destroy();
        server.releaseAnswers();
        settle();
    }

    @Test
    public void albumPickRoutesThePicture() throws Exception {
        signedIn("13900000002");
        CustomCameraActivity camera = start(CustomCameraActivity.class);
        // The album button starts GET_CONTENT for result; a file URI answer routes to
        // ScanTextActivity with a non-empty file at picpath and leaves the picked file's bytes as
        // they were.
        click(camera, R.id.btn_pis_aca);
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.GET_CONTENT", pick.getAction());
        File picture = picture("ALBUM");
        byte[] original = Files.readAllBytes(picture.toPath());
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent text = shadowOf(camera).getNextStartedActivity();
        assertEquals(ScanTextActivity.class.getName(), text.getComponent().getClassName());
        assertTrue(new File(text.getStringExtra("picpath")).length() > 0);
        assertArrayEquals("the user's own picture stays as it was", original, Files.readAllBytes(picture.toPath()));

        CustomCameraActivity again = start(CustomCameraActivity.class);
        click(again, R.id.btn_pis_aca);
        Intent pickAgain = shadowOf(again).getNextStartedActivityForResult().intent;
        // Earlier starts are cleared so the null check sees only what this pick started; a content
        // URI the test does not resolve gives the file-missing toast and starts nothing.
        shadowOf(again).clearNextStartedActivities();
        shadowOf(again).receiveResult(pickAgain, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.gallery/images/1")));
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void textRecognitionAndItsVipActions() throws Exception {
        String id = signedIn("13900000003");
        // Recognition must fill the result box with the picture's text HELLO WORLD.
        ScanTextActivity screen = start(ScanTextActivity.class, new Intent().putExtra("picpath", picture("HELLO WORLD").getPath()));
        EditText result = screen.findViewById(R.id.scan_result_et);
        waitFor(() -> result.getText().toString().equals("HELLO WORLD"));
        // rl3 hides the picture view, while rl4, the copy action, is VIP-only for this plain user.
        click(screen, R.id.scan_result_rl3);
        assertEquals(android.view.View.GONE, screen.findViewById(R.id.scan_result_img).getVisibility());
        click(screen, R.id.scan_result_rl4);
        assertVipDialog(screen);

        // After setVip the same screen works without reopening: rl1 exports a .docx and rl4 puts
        // the recognised text on the clipboard.
        server.setVip(id, true);
        click(screen, R.id.scan_result_rl1);
        waitForToast("已导出文件到手机中");
        assertNotNull(downloaded(".docx"));
        click(screen, R.id.scan_result_rl4);
        waitForToast("复制成功");
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("HELLO WORLD", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The WeChat share entry toasts while that app is missing; after com.tencent.mobileqq is
        // installed, the QQ entry sends ACTION_SEND to that package with the .docx as
        // EXTRA_STREAM.
        click(screen, R.id.Share);
        pickMenu("分享到微信");
        assertEquals("您还没有安装微信，请先安装微信客户端", ShadowToast.getTextOfLatestToast());
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(screen.getPackageManager()).installPackage(qq);
        click(screen, R.id.Share);
        pickMenu("分享到QQ");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.tencent.mobileqq", share.getPackage());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".docx"));

        // rl2 passes the recognised text to TranslateActivity in translate_text.
        click(screen, R.id.scan_result_rl2);
        Intent translate = waitForStart(screen);
        assertEquals(TranslateActivity.class.getName(), translate.getComponent().getClassName());
        assertEquals("HELLO WORLD", translate.getStringExtra("translate_text"));
    }

    @Test
    public void textRecognitionSaysSoWhenTheAnswerHoldsNoText() throws Exception {
        signedIn("13900000010");
        // A non-JSON page and an empty datas list must both give the recognition-failed toast; the
        // toast record is reset between answers so each wait sees a new toast.
        for (String answer : new String[]{"<html><body>502 Bad Gateway</body></html>", "{\"code\":1,\"datas\":[]}"}) {
            server.answerNext("smyaContent/uploadSmyaImg", answer);
            start(ScanTextActivity.class, new Intent().putExtra("picpath", picture("X").getPath()));
            waitForToast("识别失败，请重试");
            ShadowToast.reset();
        }
        // An entry whose word address is empty counts as a result with no text, shown as a message
        // in the result box and not as a toast.
        server.answerNext("smyaContent/uploadSmyaImg", "{\"code\":1,\"datas\":[{\"wordAddress\":\"\"}]}");
        ScanTextActivity blank = start(ScanTextActivity.class, new Intent().putExtra("picpath", picture("X").getPath()));
        waitFor(() -> "图片中未识别到文字！".equals(((EditText) blank.findViewById(R.id.scan_result_et)).getText().toString()));
    }

    @Test
    public void textRecordScreen() throws Exception {
        String id = signedIn("13900000004");
        // The upload's answer parses as ScanTextJavaBean, and its first entry supplies the
        // picture, word-file and text extras the record screen reads.
        ScanTextJavaBean.DatasBean data = new Gson().fromJson(upload(0, picture("RECORD")), ScanTextJavaBean.class).getDatas().get(0);
        ScanTextRecordActivity screen = start(ScanTextRecordActivity.class, new Intent()
                .putExtra("png_url", data.getImgAddress()).putExtra("url", data.getWordAddress()).putExtra("content", data.getData()));
        assertEquals("RECORD", ((EditText) screen.findViewById(R.id.scan_result_et)).getText().toString());
        // Export is VIP-only here until the server marks the user VIP.
        click(screen, R.id.scan_result_rl1);
        assertVipDialog(screen);
        server.setVip(id, true);
        click(screen, R.id.scan_result_rl1);
        waitForToast("已导出文件到手机中");
        click(screen, R.id.scan_result_rl4);
        waitForToast("复制成功");
    }

    @Test
    public void tableRecognitionDownloadsExcelAndExports() throws Exception {
        String id = signedIn("13900000005");
        // The same failed answers as for text, but this screen reports them with its own error
        // toast.
        for (String answer : new String[]{"<html><body>502 Bad Gateway</body></html>", "{\"code\":1,\"datas\":[]}"}) {
            server.answerNext("smyaContent/uploadSmyaImg", answer);
            start(ScanFormActivity.class, new Intent().putExtra("picpath", picture("X").getPath()));
            waitForToast("识别错误！");
            ShadowToast.reset();
        }
        // Lines with widely spaced columns; the Excel the screen downloads must keep them as three
        // cells per row without merging them.
        File picture = picture("Item              Price        Qty", "Pen               3              10",
                "Book             12              2", "Cup               5               4");
        ScanFormActivity screen = start(ScanFormActivity.class, new Intent().putExtra("picpath", picture.getPath()));
        waitFor(() -> downloaded(".xlsx") != null);
        assertEquals("columns far apart stay apart", "[[Item, Price, Qty], [Pen, 3, 10], [Book, 12, 2], [Cup, 5, 4]]",
                cells(new FileInputStream(downloaded(".xlsx"))).toString());
        // Exporting the picture needs no VIP, but the download button rl3 does.
        assertExportFailsThenWorks(screen);
        click(screen, R.id.scan_result_rl3);
        assertVipDialog(screen);
        server.setVip(id, true);
        click(screen, R.id.scan_result_rl3);
        waitForToast("已成功下载至手机中！");
    }

    @Test
    public void tableRecordScreen() throws Exception {
        String id = signedIn("13900000006");
        // The table answer's entry must carry code 1; the user is made VIP before the screen
        // opens, so rl3 downloads at once.
        ScanFormJavaBean.DatasBean data = new Gson().fromJson(upload(2, picture("CELL")), ScanFormJavaBean.class).getDatas().get(0);
        assertEquals("1", data.getCode());
        server.setVip(id, true);
        ScanFormRecordActivity screen = start(ScanFormRecordActivity.class, new Intent()
                .putExtra("png_url", data.getImgAddress()).putExtra("url", data.getExcelAddress()));
        waitFor(() -> downloaded(".xlsx") != null);
        assertExportFailsThenWorks(screen);
        click(screen, R.id.scan_result_rl3);
        waitForToast("已成功下载至手机中！");
    }

    @Test
    public void idCardFrontAndBackMakeAPdf() throws Exception {
        signedIn("13900000007");
        // Built through a controller so new intents can be delivered to this same instance later.
        ActivityController<ScanIdCardActivity> card = Robolectric.buildActivity(ScanIdCardActivity.class).setup();
        ScanIdCardActivity screen = card.get();
        // Without both card sides, making the PDF is refused by a toast.
        click(screen, R.id.btn_create_pdf);
        assertEquals("上传身份证正反面后才可生成PDF", ShadowToast.getTextOfLatestToast());
        int[] sides = {R.id.make_idcard_i, R.id.make_idcard_b};
        // Each side button opens IdCardCameraActivity, whose shot starts an intent with
        // idcard_type 1 for the front and 2 for the back; it is delivered through pause, newIntent
        // and resume, as when the screen comes back to the front.
        for (int i = 0; i < 2; i++) {
            click(screen, sides[i]);
            IdCardCameraActivity camera = (IdCardCameraActivity) follow(screen);
            shoot(camera, R.id.camera_shutter, picture(i == 0 ? "FRONT" : "BACK"));
            Intent back = shadowOf(camera).getNextStartedActivity();
            assertEquals(i + 1, back.getIntExtra("idcard_type", 0));
            card.pause().newIntent(back).resume();
        }
        // With both sides in, the PDF record screen opens with a url ending in .pdf.
        click(screen, R.id.btn_create_pdf);
        Intent record = waitForStart(screen);
        assertEquals(ScanIdCardRecordActivity.class.getName(), record.getComponent().getClassName());
        assertTrue(record.getStringExtra("url").endsWith(".pdf"));
        // The controller is taken through to destroy so the screen's lifecycle ends within the
        // test.
        card.pause().stop().destroy();
    }

    @Test
    public void pdfRecordScreenDownloadsForVip() throws Exception {
        String id = signedIn("13900000008");
        // The PDF address comes from uploading two pictures, with the answer parsed as
        // ScanIdCardJavaBean.
        String pdf = new Gson().fromJson(upload(1, picture("A"), picture("B")), com.renvifen.scanner.http.javabean.ScanIdCardJavaBean.class)
                .getDatas().get(0).getPdfAddress();
        ScanIdCardRecordActivity screen = start(ScanIdCardRecordActivity.class, new Intent().putExtra("url", pdf));
        // The screen fetches the PDF on opening; saving it is VIP-only, and WeChat sharing still
        // toasts while that app is missing.
        waitFor(() -> downloaded(".pdf") != null);
        click(screen, R.id.btn_create_pdf);
        assertVipDialog(screen);
        server.setVip(id, true);
        click(screen, R.id.btn_create_pdf);
        waitForToast("已成功下载至手机中！");
        click(screen, R.id.Share);
        pickMenu("分享到微信");
        assertEquals("您还没有安装微信，请先安装微信客户端", ShadowToast.getTextOfLatestToast());
    }

    /** Exports the table's picture where the gallery folder is missing, then where it is. */
    private static void assertExportFailsThenWorks(Activity screen) {
        // The DCIM folder under external storage is removed if present, and File.delete only
        // removes an empty folder, so the first export fails with no broadcast; after mkdirs the
        // second one succeeds.
        File gallery = new File(Environment.getExternalStorageDirectory(), "DCIM");
        assertTrue(!gallery.exists() || gallery.delete());
        click(screen, R.id.scan_result_rl1);
        assertEquals("导出失败！", ShadowToast.getTextOfLatestToast());
        assertTrue("no broadcast for a file that is not there", shadowOf(screen.getApplication()).getBroadcastIntents().isEmpty());
        gallery.mkdirs();
        click(screen, R.id.scan_result_rl1);
        assertEquals("the picture is fetched or read, and exported", "已导出图片", ShadowToast.getTextOfLatestToast());
    }

    /** The rows of an Excel file's sheets, one after the other, as lists of their cells' text. */
    private static List<List<String>> cells(InputStream excel) throws Exception {
        // Each row becomes the list of its cells' strings in order; Row iteration visits only
        // defined cells, and getStringCellValue throws on numeric cells, so the sheets must hold
        // text.
        List<List<String>> rows = new ArrayList<>();
        try (XSSFWorkbook workbook = new XSSFWorkbook(excel)) {
            for (Sheet sheet : workbook) {
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    row.forEach(cell -> cells.add(cell.getStringCellValue()));
                    rows.add(cells);
                }
            }
        }
        return rows;
    }

    @Test
    public void batchShootsSeveralPagesAndRecognisesThemEachWay() throws Exception {
        // With an id but no VIP, done before any shot asks for a picture first; two shots then
        // open BatchActivity with two pages, and rl2 is VIP-only.
        SharedPreferencesUtil.putString(context(), "user_id", "999999");
        BatchCameraActivity camera = start(BatchCameraActivity.class);
        click(camera, R.id.camera_done);
        assertEquals("请先拍摄图片", ShadowToast.getTextOfLatestToast());
        shoot(camera, R.id.camera_shutter, picture("ONE"));
        shoot(camera, R.id.camera_shutter, picture("TWO"));
        click(camera, R.id.camera_done);
        BatchActivity batch = (BatchActivity) follow(camera);
        RecyclerView pages = batch.findViewById(R.id.scan_batch_recycler);
        waitFor(() -> pages.getChildCount() == 2);
        click(batch, R.id.batch_rl2);
        assertVipDialog(batch);

        // Now VIP, each pass opens BatchActivity from the same two paths in pathList and runs one
        // action, rl2 for text, rl3 for PDF and rl1 for table, checking the screen it opens.
        String id = signedIn("13900000009");
        server.setVip(id, true);
        int[] actions = {R.id.batch_rl2, R.id.batch_rl3, R.id.batch_rl1};
        Class<?>[] screens = {ScanTextRecordActivity.class, ScanIdCardRecordActivity.class, ScanFormRecordActivity.class};
        for (int i = 0; i < 3; i++) {
            ArrayList<String> paths = new ArrayList<>();
            paths.add(picture("ONE").getPath());
            paths.add(picture("TWO").getPath());
            BatchActivity screen = start(BatchActivity.class, new Intent().putStringArrayListExtra("pathList", paths));
            click(screen, actions[i]);
            Intent result = waitForStart(screen);
            assertEquals(screens[i].getName(), result.getComponent().getClassName());
            // The text pass joins the pages' text with nothing between them in content, while the
            // Word file puts each page on its own line.
            if (i == 0) {
                assertEquals("ONETWO", result.getStringExtra("content"));
                try (XWPFDocument word = new XWPFDocument(new URL(result.getStringExtra("url")).openStream())) {
                    assertEquals("the Word file holds every page", "ONE\nTWO\n", new XWPFWordExtractor(word).getText());
                }
            }
            // A second PDF click on the same screen toasts that the upload is empty, so the first
            // click used up the page list.
            if (i == 1) {
                click(screen, actions[i]);
                assertEquals("the uploaded pages are gone", "上传识别文件不能空", ShadowToast.getTextOfLatestToast());
            }
            // The table's Excel holds one row per page, each with a single cell.
            if (i == 2) assertEquals("[[ONE], [TWO]]", cells(new URL(result.getStringExtra("url")).openStream()).toString());
        }
    }
}
