/*
 * Shows the picture named by the "picpath" extra and uploads it for text recognition. It puts the
 * returned text in an editable box, then offers Word export, translation, copy, a preview toggle
 * and sharing. The recognition, user-info and ad replies are turned into numbered messages on
 * mHandler, which does the branching on the main thread: 0 carries the recognition reply, 2
 * carries the VIP value with the chosen action, 5 a share choice, and 30/31 the ad flag. Export,
 * translate and copy first fetch the user's VIP value and go ahead only when it is non-zero.
 * docUrl, set by recognition, gates export, and shareUri, set by a finished download, gates
 * sharing.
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
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.base.TitleBarActivity;
import com.renvifen.scanner.http.HttpManager;
import com.renvifen.scanner.http.javabean.AdPayJavaBean;
import com.renvifen.scanner.http.javabean.GetUserInfoJavaBean;
import com.renvifen.scanner.http.javabean.ScanTextJavaBean;
import com.renvifen.scanner.translate.TranslateActivity;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.renvifen.scanner.utils.ToastUtils;
import com.renvifen.scanner.view.dialog.AdVideoCallBack;
import com.renvifen.scanner.view.dialog.ItemCallBack;
import com.renvifen.scanner.view.dialog.LoadingDialog;
import com.renvifen.scanner.view.dialog.ShareDialog;
import com.renvifen.scanner.view.dialog.VipDialog;
import com.renvifen.scanner.wxapi.ShareUtils;
import com.lzy.okgo.callback.FileCallback;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

//识别界面，内有识别结果
public class ScanTextActivity extends TitleBarActivity implements View.OnClickListener {
    private HttpManager httpManager;

    private AlertDialog dialog;

    private EditText et_result;

    private ImageView picture,vip1,vip2,vip3,vip4,vip5,imgShare;
    private RelativeLayout rlayout1,rlayout2,rlayout3,rlayout4,rlayout5;


    /**
     * Spinner shown while the picture is uploaded and recognized; loadingDialog below is the
     * separate one for the Word download.
     */
    private LoadingDialog mLoadingDialog;
    private LoadingDialog loadingDialog;
    /**
     * filePath comes from the launching intent; docUrl holds the Word file address from the first
     * recognition result and stays empty until then, which blocks the export button.
     */
    String filePath,docUrl;
    /**
     * Local path of the downloaded Word file; empty means no download has finished, so both share
     * entries only show a hint.
     */
    private String shareUri = "";
    private boolean isShowAd = false;
    private ShareDialog shareDialog;

    /**
     * Created while the activity is constructed on the main thread, so it binds to the main
     * looper, and messages posted from OkHttp worker threads are handled where views may be
     * touched.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    mLoadingDialog.close();
                    // msg.obj is the raw response body from uploadImage.
                    String resData = String.valueOf(message.obj);
                    Gson gson = new Gson();
                    ScanTextJavaBean bean = null;
                    // A body that isn't JSON leaves bean null, which drops through to the failure
                    // toast instead of crashing.
                    try {
                        bean = gson.fromJson(resData, ScanTextJavaBean.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();// not JSON, such as an error page
                    }
                    // Success needs code 1 and at least one entry; only the first entry is used.
                    // For example, code 1 with one entry whose text is empty shows the no-text
                    // message but still stores that entry's Word address.
                    if (bean != null && bean.getCode() == 1 && bean.getDatas() != null && !bean.getDatas().isEmpty()) {
                        if (TextUtils.isEmpty(bean.getDatas().get(0).getData())) {
                            et_result.setText("图片中未识别到文字！");
                        } else {
                            et_result.setText(bean.getDatas().get(0).getData());
                        }
                        docUrl = bean.getDatas().get(0).getWordAddress();
                    } else {
                        ToastUtils.showToast(ScanTextActivity.this,"识别失败，请重试");
                    }

                    break;
                case 2:
                    // arg1 is the user's VIP value from httpGetUserInfo; 0 opens the VIP dialog
                    // instead of doing the action.
                    if (message.arg1 == 0) {
                        VipDialog.getInstance().showVipDialog(ScanTextActivity.this, false);
                    } else {
                        // arg2 is the type passed to httpGetUserInfo by onClick: 0 from the export
                        // button, 1 from translate, 3 from copy; preview has no type because it
                        // skips the VIP check.
                        if (message.arg2 == 0) { //导出WORD
                            httpDownloadFile(docUrl);
                        } else if (message.arg2 == 1) { //一键翻译
                            startTranslate(et_result.getText().toString());
                        } else if (message.arg2 == 3) { //复制
                            copyString();
                        }

                    }
                    break;
                case 5:
                    // msg.obj is the menu item text handed back by ShareDialog; it is matched
                    // against the two item labels exactly, so any change to those labels must be
                    // made in both places.
                    String share = String.valueOf(message.obj);
                    if (share.equals("分享到微信")) {
                        // shareUri is only filled by a successful httpDownloadFile, so sharing
                        // requires an export first.
                        if (!shareUri.equals("")) {
                            ShareUtils.shareWechatFriend(ScanTextActivity.this, new File(shareUri));
                        } else {
                            ToastUtils.showToast(ScanTextActivity.this,"生成Word文件后，才可分享当前Word文件");
                        }
                    } else if (share.equals("分享到QQ")) {
                        if (!shareUri.equals("")) {
                            ShareUtils.shareQQFriend(ScanTextActivity.this, new File(shareUri));
                        } else {
                            ToastUtils.showToast(ScanTextActivity.this,"生成Word文件后，才可分享当前Word文件");
                        }
                    }
                    break;
                case 10://观看激励广告回调
                    VipDialog.getInstance().showVipDialog(ScanTextActivity.this, false);
                    VipDialog.getInstance().setCallBack(new AdVideoCallBack() {
                        @Override
                        public void callback(boolean isFinish) {
                            if (isFinish) {//观看视频完毕，成功获取权益
                                ToastUtils.showToast(ScanTextActivity.this,"以观看完视频，已获得VIP权益使用");
                            }
                        }
                    });
                    break;
                case 30:
                    isShowAd = true;
                    break;
                case 31:
                    isShowAd = false;
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well; it does nothing
            // here.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initView must bind the views before loadingImg loads into picture,
        // loadingImg sets filePath that httpScanImg reads, and mLoadingDialog must exist before
        // httpScanImg shows it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_result);
        initTitle(ScanTextActivity.this, true, true, "识别");
        initView();
        initData();
        loadingImg();
        getFilePermission();
        // The ad query runs asynchronously, and its result arrives later as message 30 or 31.
        selectAd();

        httpManager = HttpManager.getInstance();

        mLoadingDialog = new LoadingDialog(this, "识别中..");
        loadingDialog = new LoadingDialog(this, "下载中，请稍候。");

        shareDialog = ShareDialog.getInstance();

        // Recognition starts straight away, once per creation of the activity.
        httpScanImg();
    }

    private void getFilePermission() {
        // Only the write permission is checked, but when it is missing both read and write are
        // requested together, with request code 3.
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, 3);
        }
    }

    private void loadingImg() {
        // The picture path is passed in by the caller under the "picpath" key.
        filePath = getIntent().getStringExtra("picpath");
        Log.d("--pic", filePath);
        Glide.with(this).load(filePath).into(picture);
    }

    private void initView() {
        picture = findViewById(R.id.scan_result_img);
        et_result = findViewById(R.id.scan_result_et);
        // Turns off long press, so the system selection menu doesn't open on the box; copying goes
        // through the copy button, which checks VIP status first.
        et_result.setLongClickable(false);
        imgShare = findViewById(R.id.Share);
        imgShare.setOnClickListener(this);
        vip1 = findViewById(R.id.scan_result_vip1);
        vip2 = findViewById(R.id.scan_result_vip2);
        vip3 = findViewById(R.id.scan_result_vip3);
        vip4 = findViewById(R.id.scan_result_vip4);
        vip5 = findViewById(R.id.scan_result_vip5);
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

    private void initData() {
        // Starts as an empty string rather than null, so the equals check in onClick works before
        // any recognition reply.
        docUrl = "";
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.scan_result_rl1:  //导出Word
                // An empty docUrl means recognition hasn't returned a Word address yet, so there
                // is nothing to export.
                if (!docUrl.equals("")) {
                    httpGetUserInfo(0);
                } else {
                    ToastUtils.showToast(ScanTextActivity.this,"没有识别结果，无可导出内容");
                }
                break;
            case R.id.scan_result_rl2: //翻译
                httpGetUserInfo(1);
                break;
            case R.id.scan_result_rl3: //预览
                // Preview only toggles the picture between visible and gone, with no server call.
                if (picture.getVisibility() == View.VISIBLE) {
                    picture.setVisibility(View.GONE);
                } else {
                    picture.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.scan_result_rl4: //复制
                // Copy is refused locally when the box is empty, before any user-info request is
                // sent.
                if (!et_result.getText().toString().isEmpty()) {
                    httpGetUserInfo(3);
                } else {
                    ToastUtils.showToast(ScanTextActivity.this,"没有内容可以复制");
                }
                break;
            case R.id.Share:
                // The item callback is set each time the menu opens; it forwards the chosen item
                // text to the handler as message 5.
                shareDialog.showPopupMenu(this,imgShare);
                shareDialog.setCallBack(new ItemCallBack() {
                    @Override
                    public void itemCallback(String share) {
                        Message message = Message.obtain();
                        message.what = 5;
                        message.obj = share;
                        mHandler.sendMessage(message);
                    }
                });
                break;
        }
    }
    //复制
    private void copyString(){
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies whatever is currently in the box, including any edits made by the user.
        ClipData clipData = ClipData.newPlainText("Label",et_result.getText().toString());
        clipboardManager.setPrimaryClip(clipData);
        ToastUtils.showToast(ScanTextActivity.this,"复制成功");
    }

    /**
     * 跳转至翻译页
     */
    private void startTranslate(String translateText) {
        Intent intent = new Intent(ScanTextActivity.this, TranslateActivity.class);
        // Concatenating with "" turns a null argument into the text "null" rather than passing
        // null as the extra.
        intent.putExtra("translate_text", "" + translateText);
        startActivity(intent);
        // Closes this screen, so going back from translation does not return to the recognition
        // result.
        finish();
    }

    /**
     * 识别图片请求，提交图片，并解析结果
     */
    private void httpScanImg() {
        // The dialog is opened before the file check so both the missing-file branch and the
        // upload callbacks can close it.
        mLoadingDialog.show();
        File file = new File(filePath);
        if (!file.exists()) {
            mLoadingDialog.close();
            Toast.makeText(ScanTextActivity.this, "文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        uploadImage(ScanTextActivity.this, 0, file);
    }

    /**
     * Builds a multipart form with the picture as "upload_file" plus the app id, the stored user
     * id (or "-1" if none), the channel and the image type; httpScanImg passes type 0.
     */
    public void uploadImage(final Context context, int imgtype, File file) {
        OkHttpClient client = new OkHttpClient();
        //Content-Type:multipart/form-data;
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("upload_file", file.getName(), fileBody)
                .addFormDataPart("appid","9")
                .addFormDataPart("userid", SharedPreferencesUtil.getString(ScanTextActivity.this, "user_id", "-1"))//用户ID
                .addFormDataPart("channelid","23")
                .addFormDataPart("imgType", "" + imgtype)
                .build();
        //接收路径
        Request request = new Request.Builder().url("http://www.scanner.example/fuzhu_web/smyaContent/uploadSmyaImg.action").post(requestBody).build();

        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls onFailure on a worker thread, so the dialog and toast are moved to
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingDialog.close();
                        Toast.makeText(context, "识别失败！", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the worker thread, and only the string is passed on;
                // parsing and closing the dialog happen in message 0.
                String resData = response.body().string();
                Log.d("--resdata",resData);
                Message msg = Message.obtain();
                msg.obj = resData;
                msg.what = 0;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * 下载Word
     */
    private void httpDownloadFile(String fileUrl) {
        // The download spinner is closed in both onSuccess and onError.
        loadingDialog.show();
        HttpManager.getInstance().downloadFile(ScanTextActivity.this, fileUrl, 0, new FileCallback() {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<File> response) {
                Log.d("--idc-download", response.body().toString());
                loadingDialog.close();
                // The downloaded file path is kept in shareUri, which lets the share entries send
                // this file.
                shareUri = response.body().toString();
                ToastUtils.showToast(ScanTextActivity.this,"已导出文件到手机中");
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<File> response) {
                super.onError(response);
                ToastUtils.showToast(ScanTextActivity.this,"下载失败！");
                loadingDialog.close();
            }
        });
    }

    /**
     * 获取用户VIP信息
     * @param type(0:word下载，1:文本翻译,3复制文本)
     */
    private void httpGetUserInfo(final int type) {
        // The request carries the app id and the stored user id, with "-1" when none is stored.
        Map<String, String> map = new ArrayMap<>();
        map.put("appid", "9");
        map.put("id", SharedPreferencesUtil.getString(ScanTextActivity.this, "user_id", "-1"));//用户ID
        HttpManager.getInstance().HttpRequest(ScanTextActivity.this, "http://www.scanner.example/fuzhu_web/appUser/getAppUserId.action", map, new com.zhy.http.okhttp.callback.StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("--getUserInfo onError", "" + e.toString());
                ToastUtils.showToast(ScanTextActivity.this,"请求失败，请检测网络后重试");
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("--getUserInfo onSuccess", response);
                Gson gson = new Gson();
                GetUserInfoJavaBean bean = gson.fromJson(response, GetUserInfoJavaBean.class);
                // A reply without code 1 or without a user object ends quietly: no message is sent
                // and no toast is shown, so the click seems to do nothing.
                if (bean != null && bean.getCode() == 1 && bean.getUser() != null) {
                    Message message = Message.obtain();
                    message.arg1 = bean.getUser().getVip();
                    // Echoes the caller's type so message 2 knows which action was requested.
                    message.arg2 = type;
                    message.what = 2;
                    mHandler.sendMessage(message);
                }
            }
        });
    }

    //广告位
    private void selectAd() {
        HttpManager.getInstance().httpSelectAdPay(ScanTextActivity.this, new com.zhy.http.okhttp.callback.StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("-SelectAdPay onErr", e.toString());
                // A failed request, a null parse result or any flag other than 1 all send 31, so
                // the ad flag ends up false.
                mHandler.sendEmptyMessage(31);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("-SelectAdPay onSu", response);
                Gson gson = new Gson();
                AdPayJavaBean bean = gson.fromJson(response, AdPayJavaBean.class);
                if (bean != null) {
                    if (bean.getEditiongg() == 1) {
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
