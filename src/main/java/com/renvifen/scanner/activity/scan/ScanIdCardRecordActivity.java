/*
 * Shows a PDF fetched from the "url" intent extra and lets a VIP user save and then share it. On
 * create, the file is downloaded and opened in an embedded TBS reader view. The create button asks
 * the server for the user's VIP status, and a VIP answer downloads the same URL again as an
 * export. Network callbacks and the share dialog post codes to mHandler, which holds the shared
 * state: pdfUrl, shareUri and the isCreate flag. Sharing needs an export to have set both shareUri
 * and isCreate first.
 */
package com.renvifen.scanner.activity.scan;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.base.TitleBarActivity;
import com.renvifen.scanner.http.HttpManager;
import com.renvifen.scanner.http.javabean.AdPayJavaBean;
import com.renvifen.scanner.http.javabean.GetUserInfoJavaBean;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.renvifen.scanner.utils.ToastUtils;
import com.renvifen.scanner.view.dialog.ItemCallBack;
import com.renvifen.scanner.view.dialog.ShareDialog;
import com.renvifen.scanner.view.dialog.VipDialog;
import com.renvifen.scanner.wxapi.ShareUtils;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Response;
import com.tencent.smtt.sdk.TbsReaderView;
import com.tencent.smtt.sdk.WebView;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.Map;

import okhttp3.Call;

public class ScanIdCardRecordActivity extends TitleBarActivity implements View.OnClickListener {

    private Button button;
    /**
     * Starts empty and is overwritten in loadingImg with the intent extra, which may be null; the
     * VIP branch checks for both null and empty before exporting.
     */
    String pdfUrl = "";
    String filePath;
    private ImageView imageView;
    private ShareDialog shareDialog;
    private ImageView imgShare;
    private AlertDialog dialog;
    private TbsReaderView tbsReaderView;
    private WebView webView;
    private RelativeLayout rl_root;
    /**
     * Local path of the last exported download, written only by the export branch of
     * httpDownloadFile and read when sharing to WeChat or QQ.
     */
    private String shareUri = "";
    /**
     * Set by handler codes 30 and 31 from the ad-switch query.
     */
    private boolean isShowAd = false;
    /**
     * True only after an export download succeeds; the plain open path and the empty-URL branch
     * reset it to false, so sharing is refused until an export.
     */
    private boolean isCreate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_record);
        initTitle(this, true, true, "PDF制作");
        initView();
        loadingImg();
        getFilePermission();
        selectAd();
        shareDialog = ShareDialog.getInstance();

        rl_root = findViewById(R.id.rl_root);
        // openFile runs from the download callback and uses this view, which is assigned only
        // here, after loadingImg has already started the first download.
        tbsReaderView = new TbsReaderView(this, readerCallback);
        rl_root.addView(tbsReaderView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        isCreate = false;
    }

    private void getFilePermission() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Only the write permission is checked; if it is missing, both read and write are
        // requested with request code 3.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, 3);
        }
    }

    private void loadingImg() {
        pdfUrl = getIntent().getStringExtra("url");
        // fileType 1 with isExport false means the result is opened in the reader and not kept for
        // sharing.
        httpDownloadFile(pdfUrl, 1, false);
    }

    private void initView() {
        button = findViewById(R.id.btn_create_pdf);
        button.setOnClickListener(this);
        imgShare = findViewById(R.id.Share);
        imgShare.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_create_pdf:
                httpGetUserInfo();
                break;
            case R.id.Share:
                shareDialog.showPopupMenu(ScanIdCardRecordActivity.this, imgShare);
                // The callback is set again on each share tap; it forwards the chosen label as
                // message code 5 so sharing runs through mHandler.
                shareDialog.setCallBack(new ItemCallBack() {
                    @Override
                    public void itemCallback(String item) {
                        Message msg = Message.obtain();
                        msg.what = 5;
                        msg.obj = item;
                        mHandler.sendMessage(msg);
                    }
                });
                break;
        }

    }

    /**
     * Dispatches the activity's message codes: 2 carries the VIP flag in arg1, 5 carries the
     * share-menu label in obj, and 30 and 31 switch the ad flag on and off.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 2: // getUser请求Vip状态
                    // A vip value of 0 opens the VIP dialog; any other value counts as VIP.
                    if (msg.arg1 == 0) { // 非vip
                        VipDialog.getInstance().showVipDialog(ScanIdCardRecordActivity.this, false);
                    } else {
                        if (pdfUrl == null || pdfUrl.equals("")) {
                            isCreate = false;
                            ToastUtils.showToast(ScanIdCardRecordActivity.this, "生成PDF文件后，才可分享当前PDF文件");
                        } else {
                            // Downloads the same URL again with isExport true, so the result is
                            // saved as shareUri instead of being reopened.
                            httpDownloadFile(pdfUrl, 1, true);
                        }
                    }
                    break;
                case 5: // 获取到分享的信息
                    String item = String.valueOf(msg.obj);
                    if (item.equals("分享到微信")) {
                        // Both checks are needed: shareUri keeps an old path, and isCreate guards
                        // against sharing before this screen has finished an export.
                        if (!shareUri.equals("") && isCreate) {
                            ShareUtils.shareWechatFriend(ScanIdCardRecordActivity.this, new File(shareUri));
                        } else {
                            ToastUtils.showToast(ScanIdCardRecordActivity.this, "生成PDF文件后，才可分享当前PDF文件");
                        }
                    } else if (item.equals("分享到QQ")) {
                        if (!shareUri.equals("") && isCreate) {
                            ShareUtils.shareQQFriend(ScanIdCardRecordActivity.this, new File(shareUri));
                        } else {
                            ToastUtils.showToast(ScanIdCardRecordActivity.this, "生成PDF文件后，才可分享当前PDF文件");
                        }
                    }
                    break;
                case 30: // 显示广告
                    isShowAd = true;
                    break;
                case 31: // 不显示广告
                    isShowAd = false;
                    break;
            }
            // Returning false lets the Handler fall through to its own handleMessage after this
            // callback.
            return false;
        }
    });


    TbsReaderView.ReaderCallback readerCallback = new TbsReaderView.ReaderCallback() {
        @Override
        public void onCallBackAction(Integer integer, Object o, Object o1) {

        }
    };

    /**
     * 下载文件
     */
    private void httpDownloadFile(String url, final int fileType, final boolean isExport) {
        HttpManager.getInstance().downloadFile(ScanIdCardRecordActivity.this, url, fileType, new FileCallback() {
            @Override
            public void onSuccess(Response<File> response) {
                Log.d("--idc-download", response.body().toString());
                // Export downloads record the saved file's path as shareUri and enable sharing;
                // other downloads open the file and clear isCreate.
                if (isExport) {
                    isCreate = true;
                    shareUri = response.body().toString();
                    ToastUtils.showToast(ScanIdCardRecordActivity.this, "已成功下载至手机中！");
                } else {
                    //默认打开
                    if (response != null) {
                        openFile(response.body().toString());
                    }
                    isCreate = false;
                }
            }

            @Override
            public void onError(Response<File> response) {
                super.onError(response);
                ToastUtils.showToast(ScanIdCardRecordActivity.this, "下载失败！");
            }
        });
    }

    /**
     * 获取用户vip状态
     */
    private void httpGetUserInfo() {
        Map<String, String> value = new ArrayMap<>();
        value.put("appid", "9");
        // The stored user id defaults to "-1" when none has been saved.
        value.put("id", SharedPreferencesUtil.getString(this, "user_id", "-1"));
        HttpManager.getInstance().HttpRequest(ScanIdCardRecordActivity.this, "http://api.example/fuzhu_web/appUser/getAppUserId.action", value, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("--getUserInfo onError", e.toString());
                ToastUtils.showToast(ScanIdCardRecordActivity.this, "请求失败，请检查网络");
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("--getUserInfo onSuccess", response);
                Gson gson = new Gson();
                GetUserInfoJavaBean jsonBean = gson.fromJson(response, GetUserInfoJavaBean.class);
                // Only a code of 1 with a non-null user posts code 2; any other reply is dropped
                // without a toast, so the button then seems to do nothing.
                if (jsonBean != null && jsonBean.getCode() == 1 && jsonBean.getUser() != null) {
                    Message msg = Message.obtain();
                    msg.arg1 = jsonBean.getUser().getVip();
                    msg.what = 2;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tbsReaderView.onStop();
    }

    private void openFile(String filePath) {
        Bundle bundle = new Bundle();
        bundle.putString("filePath", filePath);
        bundle.putString("tempPath", Environment.getExternalStorageDirectory().getPath());
        // The reader is chosen from the file extension, and the file opens only if preOpen accepts
        // it. For example, "/sdcard/Download/id.pdf" gives the name "id.pdf" and the format "pdf".
        boolean result = tbsReaderView.preOpen(parseFormat(parseName(filePath)), false);
        if (result) {
            tbsReaderView.openFile(bundle);
        }
    }

    private String parseFormat(String fileName) {
        // With no dot, lastIndexOf gives -1, so the start index is 0 and the whole name is
        // returned as the format.
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    /**
     * Returns the text after the last "/", or the whole path if there is none. If the result is
     * empty, as for a path ending in "/", the current time in milliseconds is used instead.
     */
    private String parseName(String filePath) {
        String result = null;
        int index = filePath.lastIndexOf("/");
        try {
            result = filePath.substring(index + 1);
        } catch (Throwable e) {
            if (TextUtils.isEmpty(result)) {
                result = String.valueOf(System.currentTimeMillis());
            }
        }
        if (TextUtils.isEmpty(result))
            result = String.valueOf(System.currentTimeMillis());
        return result;
    }

    /**
     * 查询广告开关
     */
    private void selectAd() {
        HttpManager.getInstance().httpSelectAdPay(ScanIdCardRecordActivity.this, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("-SelectAdPay onErr", e.toString());
                mHandler.sendEmptyMessage(31);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("-SelectAdPay onSu", response);
                Gson gson = new Gson();
                AdPayJavaBean jsonBean = gson.fromJson(response, AdPayJavaBean.class);
                if (jsonBean != null) {
                    // An editiongg value of 1 turns ads on; any other value, a null bean or a
                    // request error posts 31 and turns them off.
                    if (jsonBean.getEditiongg() == 1) {
                        mHandler.sendEmptyMessage(30);
                    } else {
                        mHandler.sendEmptyMessage(31);
                    }
                } else {
                    mHandler.sendEmptyMessage(31);
                }
            }
        });
    }
}
