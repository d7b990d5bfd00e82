/*
 * Shows a text-recognition result: the image path, recognized text and document URL arrive as
 * Intent extras, the text goes into an editable field and the image is loaded with Glide. Export,
 * translate and copy each first query the user-info endpoint. Its reply is posted to mHandler as
 * message 2 with the VIP flag and the requested action, and only then does the action run or the
 * VIP dialog appear. Share choices and the ad-switch reply also go through mHandler. Sharing
 * depends on shareUri, which only a successful document download fills in.
 */
package com.renvifen.scanner.activity.scan;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.base.TitleBarActivity;
import com.renvifen.scanner.http.HttpManager;
import com.renvifen.scanner.http.javabean.AdPayJavaBean;
import com.renvifen.scanner.http.javabean.GetUserInfoJavaBean;
import com.renvifen.scanner.translate.TranslateActivity;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.renvifen.scanner.utils.ToastUtils;
import com.renvifen.scanner.view.dialog.ItemCallBack;
import com.renvifen.scanner.view.dialog.LoadingDialog;
import com.renvifen.scanner.view.dialog.ShareDialog;
import com.renvifen.scanner.view.dialog.VipDialog;
import com.renvifen.scanner.wxapi.ShareUtils;
import com.lzy.okgo.callback.FileCallback;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.Map;

import okhttp3.Call;

public class ScanTextRecordActivity extends TitleBarActivity implements View.OnClickListener {
    private ImageView picture, imgShare;
    private EditText et_result;
    private RelativeLayout rlayout1;
    private RelativeLayout rlayout2;
    private RelativeLayout rlayout3;
    private RelativeLayout rlayout4;
    private RelativeLayout rlayout5;
    private ShareDialog shareDialog;
    private LoadingDialog mLoadingDialog;
    String filePath;
    String content;
    String docUrl = "";
    private LoadingDialog loadingDialog;
    /**
     * Local path of the downloaded document. Only the success callback in httpDownloadFile sets
     * it, and while it is empty both share items show a toast instead of sharing.
     */
    private String shareUri = "";
    private AlertDialog dialog;
    private boolean isShowAd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_result);
        initTitle(this, true, true, "识别");
        // initView must run before loadingImg, because loadingImg writes into the EditText and
        // ImageView that initView looks up.
        initView();
        loadingImg();
        getFilePermission();

        // The ad-switch query is asynchronous, and its outcome reaches the activity only as
        // message 30 or 31 on mHandler.
        selectAd();
        shareDialog = ShareDialog.getInstance();
        // Two separate loading dialogs are created here: the second is the one httpDownloadFile
        // shows during an export.
        mLoadingDialog = new LoadingDialog(this, "识别中..");
        loadingDialog = new LoadingDialog(this, "下载中，请稍候。");
    }

    private void getFilePermission() {
        String[] PERMISSIONS_STORAGE = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // Only the write permission is checked; if it is not granted, read and write are requested
        // together under request code 3.
        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 3);
        }
    }

    private void loadingImg() {
        filePath = getIntent().getStringExtra("png_url");
        docUrl = getIntent().getStringExtra("url");
        content = getIntent().getStringExtra("content");
        // When the recognized text is empty the field gets a fixed notice instead, so the copy
        // check in onClick then finds non-empty text.
        if (content.equals("")) {
            et_result.setText("图片中未识别到文字！");
        } else {
            et_result.setText(content);

        }
        Log.d("--pic", filePath);
        Glide.with(this).load(filePath).into(picture);
    }

    private void initView() {
        picture = findViewById(R.id.scan_result_img);
        et_result = findViewById(R.id.scan_result_et);
        imgShare = findViewById(R.id.Share);
        imgShare.setOnClickListener(this);
        rlayout1 = findViewById(R.id.scan_result_rl1);
        rlayout2 = findViewById(R.id.scan_result_rl2);
        rlayout3 = findViewById(R.id.scan_result_rl3);
        rlayout4 = findViewById(R.id.scan_result_rl4);
        rlayout5 = findViewById(R.id.scan_result_rl5);
        rlayout1.setOnClickListener(this);
        rlayout2.setOnClickListener(this);
        rlayout3.setOnClickListener(this);
        rlayout4.setOnClickListener(this);
        rlayout5.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Rows 1, 2 and 4 do not act directly: each calls httpGetUserInfo with its action type (0
        // export, 1 translate, 2 copy), and the action runs later from mHandler.
        switch (v.getId()) {
            case R.id.scan_result_rl1:
                // Export needs a document URL; with an empty one the tap ends in a toast and no
                // request is sent.
                if (!docUrl.equals("")) {
                    httpGetUserInfo(0);
                } else {
                    ToastUtils.showToast(ScanTextRecordActivity.this, "没有识别结果，无可导出内容");
                }
                break;
            case R.id.scan_result_rl2:
                // Translate has no local precondition, so the VIP reply alone decides whether it
                // runs.
                httpGetUserInfo(1);
                break;
            case R.id.scan_result_rl3:
                // Row 3 only toggles the source image between VISIBLE and GONE, with no network
                // call.
                if (picture.getVisibility() == View.VISIBLE) {
                    picture.setVisibility(View.GONE);
                } else {
                    picture.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.scan_result_rl4:
                // The check reads the field's current text, so user edits count, and an empty
                // field ends in a toast without a request.
                if (!et_result.getText().toString().isEmpty()) {
                    httpGetUserInfo(2);
                } else {
                    ToastUtils.showToast(ScanTextRecordActivity.this, "没有内容可以复制");
                }
                break;
            case R.id.Share:
                shareDialog.showPopupMenu(this, imgShare);
                // The callback is set again on every tap. The chosen item text is posted as
                // message 5, so the share decision runs inside mHandler.
                shareDialog.setCallBack(new ItemCallBack() {
                    @Override
                    public void itemCallback(String msgFromDialogItem) {
                        Message msg = Message.obtain();
                        msg.what = 5;
                        msg.obj = msgFromDialogItem;
                        mHandler.sendMessage(msg);
                    }
                });
                break;
            default:
                break;
        }
    }

    private void startTranslate(String content) {
        Intent intent2 = new Intent(this, TranslateActivity.class);
        intent2.putExtra("translate_text", content + "");
        startActivity(intent2);
        // The result screen is closed once TranslateActivity starts, so back navigation skips it.
        finish();
    }

    /**
     * Shows a non-cancelable progress dialog and downloads url through HttpManager with the given
     * download type. On success it keeps the local file path for sharing; on success or failure it
     * closes the dialog.
     */
    private void httpDownloadFile(String url, int type_download) {
        loadingDialog.show();
        loadingDialog.setCancelable(false);

        HttpManager.getInstance().downloadFile(this, url, type_download, new FileCallback() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<File> response) {
                Log.d("--idc-download", response.body().toString());
                loadingDialog.close();

                // The response body is the downloaded File; its string form is the path that the
                // handler turns back into a File when sharing.
                shareUri = response.body().toString();

                ToastUtils.showToast(ScanTextRecordActivity.this, "已导出文件到手机中");

            }

            @Override
            public void onError(com.lzy.okgo.model.Response<File> response) {
                super.onError(response);
                ToastUtils.showToast(ScanTextRecordActivity.this, "下载失败！");
                loadingDialog.close();
            }
        });
    }

    /**
     * 功    能： 通过httpGetUserInfo 获取用户VIP信息
     */
    private void httpGetUserInfo(int type) {
        // Sends a fixed appid and the stored user_id, which falls back to "-1" when none has been
        // saved.
        String url = "http://www.app-server.example/fuzhu_web/appUser/getAppUserId.action";
        Map<String, String> map = new ArrayMap<>();
        map.put("appid", "9");
        map.put("id", SharedPreferencesUtil.getString(this, "user_id", "-1"));
        HttpManager.getInstance().HttpRequest(this, url, map,
                new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.d("--getUserInfo onError", e.toString());
                        ToastUtils.showToast(ScanTextRecordActivity.this, "请求失败，请检测网络后重试");

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.d("--getUserInfo onSuccess", response);

                        // A reply whose code is not 1, or that has no user, posts no message, so
                        // the tap then has no visible effect.
                        GetUserInfoJavaBean userInfoJavaBean = new Gson().fromJson(response, GetUserInfoJavaBean.class);
                        if (userInfoJavaBean != null) {
                            if (userInfoJavaBean.getCode() == 1) {
                                if (userInfoJavaBean.getUser() != null) {
                                    Message message = Message.obtain();
                                    // The VIP flag and the action type travel in one message, so
                                    // the handler can choose the action without any shared field.
                                    // For example, a copy tap by a VIP user arrives as arg2 = 2
                                    // with a nonzero arg1.
                                    message.arg1 = userInfoJavaBean.getUser().getVip();
                                    message.arg2 = type;
                                    message.what = 2;
                                    mHandler.sendMessage(message);
                                }
                            }
                        }

                    }
                });
    }

    /**
     * 功    能： 查询广告开关配置
     */
    private void selectAd() {
        // Any network error, a null parse result or an editiongg other than 1 sends message 31;
        // only editiongg == 1 sends 30.
        HttpManager.getInstance().httpSelectAdPay(this, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("-SelectAdPay onErr", e.toString());
                mHandler.sendEmptyMessage(31);

            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("-SelectAdPay onSu", response);
                AdPayJavaBean adPayJavaBean = new Gson().fromJson(response, AdPayJavaBean.class);
                if (adPayJavaBean != null) {
                    if (adPayJavaBean.getEditiongg() == 1) {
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

    private void copyString() {
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies whatever the field holds at tap time, including the user's edits.
        ClipData mClipData = ClipData.newPlainText("Label", et_result.getText().toString());
        cmb.setPrimaryClip(mClipData);
        ToastUtils.showToast(ScanTextRecordActivity.this, "复制成功");
    }

    /**
     * Built with the no-Looper constructor while the activity object is created, so messages are
     * handled on that thread's Looper, the main thread for an Activity. Network replies and dialog
     * choices post here instead of touching views themselves.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    // String.valueOf turns a null item into "null", which matches neither share
                    // label, so nothing happens.
                    String share = String.valueOf(msg.obj);
                    if (share.equals("分享到微信")) {
                        if (!shareUri.equals("")) {
                            ShareUtils.shareWechatFriend(ScanTextRecordActivity.this, new File(shareUri));
                        } else {
                            ToastUtils.showToast(ScanTextRecordActivity.this, "生成Word文件后，才可分享当前Word文件");
                        }
                    } else if (share.equals("分享到QQ")) {
                        if (!shareUri.equals("")) {
                            ShareUtils.shareQQFriend(ScanTextRecordActivity.this, new File(shareUri));
                        } else {
                            ToastUtils.showToast(ScanTextRecordActivity.this, "生成Word文件后，才可分享当前Word文件");

                        }
                    }
                    break;
                case 2:
                    // arg1 == 0 marks a non-VIP user; any other value lets the action in arg2 run.
                    if (msg.arg1 == 0) {
                        //非VIP用户弹出VIP对话框
                        VipDialog.getInstance().showVipDialog(ScanTextRecordActivity.this, false);
                    } else {
                        //VIP用户：0导出Word，1翻译，2复制
                        if (msg.arg2 == 0) {

                            // Exports the document URL taken from the Intent, using download type
                            // 0.
                            httpDownloadFile(docUrl, 0);

                        } else if (msg.arg2 == 1) {
                            startTranslate(et_result.getText().toString());
                        } else if (msg.arg2 == 2) {
                            copyString();
                        }
                    }
                    break;
                // Messages 30 and 31 come only from selectAd and switch the ad flag on or off.
                case 30:
                    isShowAd = true;
                    break;
                case 31:
                    isShowAd = false;
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, and this Handler
            // does not override it.
            return false;
        }
    });

}
