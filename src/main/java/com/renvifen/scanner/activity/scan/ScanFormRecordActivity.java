/*
 * Shows the result of a form scan: the scanned image comes from the "png_url" intent extra and is
 * loaded with Glide, and the spreadsheet from the "url" extra is downloaded and previewed in a
 * TbsReaderView. Exporting the image writes a JPEG under DCIM. Exporting the spreadsheet first
 * asks the server about membership, and only members start a second download, whose path becomes
 * the file to share. Network callbacks and the share menu post Messages to mHandler, which
 * switches on the what codes: 2 for membership, 5 for the share choice, and 30 and 31 for the ad
 * flag.
 */
package com.renvifen.scanner.activity.scan;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.base.TitleBarActivity;
import com.renvifen.scanner.http.HttpManager;
import com.renvifen.scanner.http.javabean.AdPayJavaBean;
import com.renvifen.scanner.http.javabean.GetUserInfoJavaBean;
import com.renvifen.scanner.utils.Base64Util;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.renvifen.scanner.utils.ToastUtils;
import com.renvifen.scanner.view.dialog.ItemCallBack;
import com.renvifen.scanner.view.dialog.ShareDialog;
import com.renvifen.scanner.view.dialog.VipDialog;
import com.renvifen.scanner.wxapi.ShareUtils;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Response;
import com.tencent.smtt.sdk.TbsReaderView;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import okhttp3.Call;

public class ScanFormRecordActivity extends TitleBarActivity implements View.OnClickListener {

    private ImageView picture,imgShare;
    private RelativeLayout rl_root;

    private RelativeLayout rlayout1, rlayout2, rlayout3;
    private AlertDialog dialog;
    private TbsReaderView tbsReaderView;
    private ShareDialog shareDialog;

    /**
     * Image path or URL from the "png_url" extra; it is used both for display and as the source of
     * the exported JPEG.
     */
    String filePath;

    /**
     * Local path of the previewed spreadsheet, set only by the non-export download.
     */
    private String ExcPath = "";     //excel文件路径

    /**
     * Remote spreadsheet URL; both the preview download and the member export download use it.
     */
    String excURL = "";

    /**
     * Stays empty until a member export download succeeds; both share actions refuse to run while
     * it is empty.
     */
    private String shareUri = "";//分享 excel文件路径

    /**
     * Becomes true only when the ad query returns editiongg equal to 1; errors and any other value
     * leave it false.
     */
    private boolean isShowAd = false;   //是否展示广告

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_form);
        initTitle(this, true, true, "表格识别");


        // initView must run before loadingImg, because loadingImg loads into picture, which
        // initView looks up.
        initView();
        loadingImg();
        getFilePermission();
        //广告是否需要展示
        selectAd();

        shareDialog = ShareDialog.getInstance();

        rl_root = findViewById(R.id.rl_root);
        // The preview download callback calls openFile, which uses this reader view, so it must
        // exist before that callback arrives.
        tbsReaderView = new TbsReaderView(this, readerCallback);
        rl_root.addView(tbsReaderView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));


    }


    private void getFilePermission() {
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Only write permission is checked, but both read and write are requested together with
        // request code 3.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, 3);
        }

    }


    private void loadingImg() {
        filePath = getIntent().getStringExtra("png_url");
        excURL = getIntent().getStringExtra("url");
        // With isExport false, the success callback stores ExcPath and opens the preview instead
        // of setting shareUri.
        httpDownloadFile(excURL, 2, false);     //下载excel
        Glide.with(this).load(filePath).into(picture);

    }

    private void initView() {

        imgShare = findViewById(R.id.Share);
        imgShare.setOnClickListener(this);
        picture = findViewById(R.id.scan_result_img);

        rlayout1 = findViewById(R.id.scan_result_rl1);
        rlayout2 = findViewById(R.id.scan_result_rl2);
        rlayout3 = findViewById(R.id.scan_result_rl3);
        rlayout1.setOnClickListener(this);
        rlayout2.setOnClickListener(this);
        rlayout3.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_result_rl1:

                // The button stays disabled until saveBitmap re-enables it on success or failure,
                // so a second tap cannot start another export.
                rlayout1.setClickable(false);
                //导出图片
                DateFormat df1 = new SimpleDateFormat("yyyyMMddHHmmss");

                // The yyyyMMddHHmmss pattern gives a 14-digit name, so two exports in the same
                // second share a name and saveBitmap deletes the earlier file first.
                String p2 = df1.format(new Date()) + ".JPEG";
                saveBitmap(Base64Util.compressImageFromFile(filePath), p2);

                break;
            case R.id.scan_result_rl2:

                // Toggles the scanned image between shown and gone.
                if (picture.getVisibility() == View.VISIBLE) {
                    picture.setVisibility(View.GONE);
                } else {
                    picture.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.scan_result_rl3:

                // Spreadsheet export only checks membership here; the download itself is started
                // from mHandler case 2.
                httpGetUserInfo();

                break;

            case R.id.Share://分享

                shareDialog.showPopupMenu(this, imgShare);
                // The chosen menu text is forwarded as message 5, and mHandler compares it with
                // the share labels.
                shareDialog.setCallBack(new ItemCallBack() {
                    @Override
                    public void itemCallback(String result) {
                        Message message = Message.obtain();
                        message.what = 5;
                        message.obj = result;
                        mHandler.sendMessage(message);

                    }
                });


                break;


        }
    }


    private void httpDownloadFile(String url, int type, boolean isExport) {

        HttpManager.getInstance().downloadFile(this, url, type, new FileCallback() {
            @Override
            public void onSuccess(Response<File> response) {
                Log.d("--idc-download", response.body().toString());

                // isExport decides where the downloaded path goes: shareUri for export, or ExcPath
                // plus preview otherwise. type is passed to HttpManager unchanged.
                if (isExport) {
                    shareUri = response.body().toString();
                    ToastUtils.showToast(ScanFormRecordActivity.this, "已成功下载至手机中！");
                } else {
                    ExcPath = response.body().toString();
                    openFile(response.body().toString());
                }

            }

            @Override
            public void onError(Response<File> response) {
                super.onError(response);
                ToastUtils.showToast(ScanFormRecordActivity.this, "下载失败！");
            }
        });
    }


    public void saveBitmap(Bitmap bm, String picName) {
        String path = "";
        // On Xiaomi devices the file goes into DCIM/Camera; on all others it goes directly into
        // DCIM.
        if (Build.BRAND.equals("Xiaomi")) { // 小米手机
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + picName;
        } else {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/" + picName;
        }

        File f = new File(path);
        // Removes an earlier file with the same name so the new JPEG replaces it.
        if (f.exists()) {
            f.delete();
        }
        boolean saved = false;
        try (FileOutputStream out = new FileOutputStream(f)) {
            int quality = 90;
            // A null bitmap or a failed compress leaves saved false, which leads to the failure
            // toast below.
            if (bm != null && bm.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                out.flush();
                out.close();
                // Also registers the written file in the media store under picName as its title.
                MediaStore.Images.Media.insertImage(getContentResolver(), f.getAbsolutePath(), picName, null);
                ToastUtils.showToast(this, "已导出图片");
                rlayout1.setClickable(true);
                saved = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On failure the method returns before the media scanner broadcast and only re-enables the
        // button.
        if (!saved) {
            ToastUtils.showToast(this, "导出失败！");
            rlayout1.setClickable(true);
            return;
        }

        //插入媒体库后 更新相册
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path));
        sendBroadcast(intent);
    }


    /**
     * 获取用户会员信息
     */
    private void httpGetUserInfo() {
        String url = "http://api.scanner.example/fuzhu_web/appUser/getAppUserId.action";
        Map<String, String> map = new ArrayMap<>();
        map.put("appid", "9");
        // Uses "-1" as the id when no user_id is stored.
        map.put("id", SharedPreferencesUtil.getString(ScanFormRecordActivity.this, "user_id", "-1"));
        HttpManager.getInstance().HttpRequest(this, url, map, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("--getUserInfo onError", e.toString());
                ToastUtils.showToast(ScanFormRecordActivity.this, "请求失败，请检测网络后重试");

            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("--getUserInfo onSuccess", response);
                GetUserInfoJavaBean bean = new Gson().fromJson(response, GetUserInfoJavaBean.class);
                // Only code 1 with a non-null user posts message 2; any other response ends
                // silently with no toast.
                if (bean != null && bean.getCode() == 1 && bean.getUser() != null) {
                    Message message = Message.obtain();
                    // arg1 holds the membership flag that mHandler case 2 checks; arg2 holds the
                    // use count.
                    message.arg1 = bean.getUser().getVip();
                    message.arg2 = bean.getUser().getVipUseNumber();
                    message.what = 2;
                    mHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * 打开文件
     *
     * @param path 路径
     */
    private void openFile(String path) {

        File file = new File(path);
        // A missing file shows a toast, but the method still goes on to try to open it.
        if (!file.exists()) {
            Toast.makeText(this, "文件不存在", Toast.LENGTH_LONG).show();
        }
        Bundle bundle = new Bundle();
        bundle.putString("filePath", path);
        bundle.putString("tempPath", Environment.getExternalStorageDirectory().getPath());
        // For example, "/a/b/table.xlsx" gives the name "table.xlsx" and then the type "xlsx". A
        // name without a dot is returned whole as the type.
        String typeStr = parseFormat(parseName(path));
        // preOpen reports whether the reader supports this type; the file is opened only when it
        // returns true.
        boolean result = tbsReaderView.preOpen(typeStr, false);
        if (result) {
            tbsReaderView.openFile(bundle);
        }


    }

    private String parseFormat(String fileUrl) {
        return fileUrl.substring(fileUrl.lastIndexOf(".") + 1);
    }

    private String parseName(String url) {
        String fileName = null;
        try {
            // With no slash the whole string is kept. A path ending in a slash gives an empty
            // name, which the finally block replaces with the current time in milliseconds.
            fileName = url.substring(url.lastIndexOf("/") + 1);
        } finally {
            if (TextUtils.isEmpty(fileName)) {
                fileName = String.valueOf(System.currentTimeMillis());
            }
        }

        return fileName;
    }

    /**
     * Reader actions are received but ignored.
     */
    TbsReaderView.ReaderCallback readerCallback = new TbsReaderView.ReaderCallback() {

        @Override
        public void onCallBackAction(Integer arg0, Object arg1, Object arg2) {

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the reader view when the activity is destroyed.
        tbsReaderView.onStop();
    }

    /**
     * Built without an explicit Looper, so it runs on the thread that creates the activity; every
     * network callback reaches UI code through it.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    String result = String.valueOf(msg.obj);
                    // The match is an exact string comparison, so these labels must equal the
                    // texts ShareDialog passes back.
                    if (result.equals("分享到微信")) {
                        if (!shareUri.equals("")) {
                            ShareUtils.shareWechatFriend(ScanFormRecordActivity.this, new File(shareUri));
                        } else
                            ToastUtils.showToast(ScanFormRecordActivity.this, "导出Excel文件后，才可分享当前Excel文件");
                    } else if (result.equals("分享到QQ")) {
                        if (!shareUri.equals(""))
                            ShareUtils.shareQQFriend(ScanFormRecordActivity.this, new File(shareUri));
                        else
                            ToastUtils.showToast(ScanFormRecordActivity.this, "导出Excel文件后，才可分享当前Excel文件");

                    }
                    break;
                case 2:
                    // Only 0 counts as non-member; any other value starts the export download.
                    if (msg.arg1 == 0) {    //非会员
                        VipDialog.getInstance().showVipDialog(ScanFormRecordActivity.this, false);
                    } else {        //是会员
                        // An export download with isExport true sets shareUri, and that makes
                        // sharing possible.
                        if (!excURL.equals(""))
                            httpDownloadFile(excURL, 2, true);
                    }
                    break;
                // Codes 30 and 31 are posted only by selectAd.
                case 30:
                    isShowAd = true;

                    break;
                case 31:
                    isShowAd = false;
                    break;

            }


            return false;
        }
    });

    private void selectAd() {
        HttpManager.getInstance().httpSelectAdPay(ScanFormRecordActivity.this, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("-SelectAdPay onErr", e.toString());
                mHandler.sendEmptyMessage(31);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("-SelectAdPay onSu", response);
                AdPayJavaBean bean = new Gson().fromJson(response, AdPayJavaBean.class);
                if (bean != null) {
                    // An editiongg of 1 posts 30. Any other value, a null bean or a request error
                    // posts 31.
                    if (bean.getEditiongg() == 1) {//正常状态，显示广告

                        mHandler.sendEmptyMessage(30);
                    } else {
                        mHandler.sendEmptyMessage(31);
                    }

                } else mHandler.sendEmptyMessage(31);


            }
        });
    }

}
