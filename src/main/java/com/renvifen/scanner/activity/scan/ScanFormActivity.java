/*
 * Shows the image whose path arrives in the "picpath" extra, uploads a compressed copy as a
 * multipart form to a table recognition endpoint, and, when the JSON reply reports a table,
 * downloads the spreadsheet and opens it in an embedded reader view. Network callbacks hand their
 * results to mHandler as Messages keyed by what: 0 is the recognition reply, 2 the membership
 * check, 5 a share choice, and 30 or 31 the ad flag. Recognition stores excURL. Export reuses
 * excURL only for members, downloading again with isExport true to fill shareUri. Sharing needs
 * shareUri, so export must succeed before sharing can run. A separate button writes the compressed
 * image as a JPEG under DCIM and adds it to the gallery.
 */
package com.renvifen.scanner.activity.scan;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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
import com.renvifen.scanner.http.javabean.ScanFormJavaBean;
import com.renvifen.scanner.utils.Base64Util;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.renvifen.scanner.utils.ToastUtils;
import com.renvifen.scanner.view.dialog.ItemCallBack;
import com.renvifen.scanner.view.dialog.LoadingDialog;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 表格识别
 */
public class ScanFormActivity extends TitleBarActivity implements View.OnClickListener {

    /**
     * Obtained in onCreate; every Share tap registers a fresh item callback, which posts the
     * chosen item name as message 5.
     */
    private ShareDialog shareDialog;
    /**
     * Set by loadingImg from the launching intent, then reused by the upload and the image export,
     * so loadingImg has to run before httpScanImg.
     */
    String filePath;
    private ImageView picture;
    private RelativeLayout rlayout1;
    private RelativeLayout rlayout2;
    private RelativeLayout rlayout3;
    private ImageView imgShare;
    /**
     * loadingDialog covers spreadsheet downloads, while mLoadingDialog covers the recognition
     * upload.
     */
    private LoadingDialog loadingDialog;
    private LoadingDialog mLoadingDialog;
    private String ExcPath = "";//下载后的表格文件本地地址
    private TbsReaderView tbsReaderView;
    private RelativeLayout rl_root;
    /**
     * Stays empty until a recognition reply carries a table; message 2 skips the export download
     * while it is empty.
     */
    String excURL = "";//表格下载地址
    /**
     * Filled only by a successful export download; message 5 checks it and asks the user to export
     * first while it is empty.
     */
    private String shareUri = "";//分享的uri
    /**
     * Set from the ad query through messages 30 and 31.
     */
    private boolean isShowAd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_form);
        initTitle(this, true, true, "表格识别");

        // initView has to come first because loadingImg loads into the picture view it looks up.
        initView();
        loadingImg();
        getFilePermission();
        shareDialog = ShareDialog.getInstance();
        rl_root = findViewById(R.id.rl_root);
        // The reader view is added to fill rl_root; its callback ignores every action.
        tbsReaderView = new TbsReaderView(this, readerCallback);
        rl_root.addView(tbsReaderView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Both dialogs exist before httpScanImg because uploadImage shows mLoadingDialog at once.
        mLoadingDialog = new LoadingDialog(this, "识别中...");
        loadingDialog = new LoadingDialog(this, "下载中，请稍候。");

        selectAd();
        // requestPermissions does not block, so the upload starts without waiting for the user's
        // answer.
        httpScanImg();
    }

    /**
     * 申请文件读写权限
     */
    private void getFilePermission() {
        String[] PERMISSIONS = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Only the write permission is checked; if it is missing, both read and write are
        // requested with request code 3.
        int permission1 = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission1 != PackageManager.PERMISSION_GRANTED) {
            //没有读/写权限，那么进行动态申请
            ActivityCompat.requestPermissions(this, PERMISSIONS, 3);
        }
    }

    private void loadingImg() {
        filePath = getIntent().getStringExtra("picpath");//传来的图片文件路径
        Log.d("--pic", filePath);
        // Glide loads the file asynchronously into the picture view.
        Glide.with(this)
                .load(filePath)
                .into(picture);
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.Share:
                shareDialog.showPopupMenu(ScanFormActivity.this, imgShare);
                // The callback is attached after the popup is shown; a chosen item reaches the
                // handler rather than being handled here.
                shareDialog.setCallBack(new ItemCallBack() {
                    @Override
                    public void itemCallback(String name) {
                        Message message = Message.obtain();
                        message.what = 5;//分享
                        message.obj = name;
                        mHandler.sendMessage(message);
                    }
                });
                break;
            case R.id.scan_result_rl1:
                // The row stays disabled until saveBitmap re-enables it on both the success and
                // the failure paths.
                rlayout1.setClickable(false);
                // Names are a 14-digit timestamp plus ".JPEG", so two taps in the same second give
                // the same name, and saveBitmap deletes the earlier file.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                saveBitmap(Base64Util.compressImageFromFile(filePath), simpleDateFormat.format(new Date()) + ".JPEG");
                break;
            case R.id.scan_result_rl2:
                // Toggles the original image between shown and gone.
                if (picture.getVisibility() == View.VISIBLE) {
                    picture.setVisibility(View.GONE);
                } else {
                    picture.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.scan_result_rl3:
                // Export first checks membership; the answer comes back as message 2.
                httpGetUserInfo();
                break;
            default:
                break;
        }
    }

    /**
     * isExport picks the outcome: true keeps the downloaded path in shareUri for sharing, and
     * false keeps it in ExcPath and opens it in the reader. Both success and error close
     * loadingDialog.
     */
    private void httpDownloadFile(String fileURL, int fileType, boolean isExport) {
        loadingDialog.show();
        HttpManager.getInstance().downloadFile(this, fileURL, fileType, new FileCallback() {
            @Override
            public void onSuccess(Response<File> response) {
                // File.toString returns the file's path, which is what both branches store.
                Log.d("--idc-download", response.body().toString());
                if (isExport) {
                    shareUri = response.body().toString();
                    ToastUtils.showToast(ScanFormActivity.this, "已成功下载至手机中！");
                } else {
                    ExcPath = response.body().toString();
                    openFile(response.body().toString());
                }

                loadingDialog.close();
            }

            @Override
            public void onError(Response<File> response) {
                super.onError(response);

                ToastUtils.showToast(ScanFormActivity.this, "下载失败！");
                loadingDialog.close();
            }
        });
    }

    private void httpScanImg() {
        // The compressed bitmap is written through Base64Util.saveBitmapFile with the original
        // path; the upload is skipped with a toast if the returned file does not exist.
        File file = Base64Util.saveBitmapFile(Base64Util.compressImageFromFile(filePath), filePath);
        if (!file.exists()) {
            Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        // imgType 2 is sent as the form's imgType field.
        uploadImage(this, 2, file);
    }

    public void uploadImage(final Context context, int imgtypes, File imgFile) {
        mLoadingDialog.show();

        OkHttpClient client = new OkHttpClient();
        //参数分别为， 请求key ，文件名称 ， RequestBody
        RequestBody file = RequestBody.create(MediaType.parse("application/octet-stream"), imgFile);
        // The fixed fields are appid 9 and channelid 23; userid comes from preferences and falls
        // back to "-1" when no id is stored.
        MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("upload_file", imgFile.getName(), file)
                .addFormDataPart("appid", "9")
                .addFormDataPart("userid", SharedPreferencesUtil.getString(this, "user_id", "-1"))
                .addFormDataPart("channelid", "23")
                .addFormDataPart("imgType", imgtypes + "")
                .build();
        //创建一个Request
        final Request request = new Request.Builder()
                .url("http://www.scanner-api.example/fuzhu_web/smyaContent/uploadSmyaImg.action")
                .post(requestBody)
                .build();
        //new call
        Call call = client.newCall(request);
        //请求加入调度
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println(e);
                // onFailure runs on an OkHttp worker thread, so closing the dialog and showing the
                // toast are moved to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingDialog.close();
                        Toast.makeText(context, "添加失败！", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // The body is read on the worker thread and passed on whatever the HTTP status;
                // the handler decides success by parsing it.
                String scanStr = response.body().string();
                Log.d("--form", scanStr);
                Message mMessage = Message.obtain();
                mMessage.obj = scanStr;
                mMessage.what = 0;//识别结果
                mHandler.sendMessage(mMessage);
            }
        });
    }

    /**
     * Built in a field initializer with the Handler(Callback) constructor, so it uses the looper
     * of the thread creating the activity, and every case runs there.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0://识别结果
                    mLoadingDialog.close();
                    String result = String.valueOf(msg.obj);
                    ScanFormJavaBean scanresult = null;
                    try {
                        // Gson throws JsonSyntaxException on text that is not JSON; scanresult
                        // then stays null and the "识别错误" toast is shown.
                        scanresult = new Gson().fromJson(result, ScanFormJavaBean.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();// not JSON, such as an error page
                    }

                    // Needs a top-level code of 1 and a non-empty datas list; only the first entry
                    // is examined.
                    if (scanresult != null && scanresult.getCode() == 1 && scanresult.getDatas() != null && !scanresult.getDatas().isEmpty()) {
                        // The inner code is compared as the string "1", not as a number.
                        if (scanresult.getDatas().get(0).getCode().equals("1")) {

                            excURL = scanresult.getDatas().get(0).getExcelAddress();
                            // isExport false, so the file opens in the reader instead of being
                            // kept for sharing.
                            httpDownloadFile(excURL, 2, false);

                        } else {
                            ToastUtils.showToast(ScanFormActivity.this, "未识别到表格！");
                        }
                    } else {
                        ToastUtils.showToast(ScanFormActivity.this, "识别错误！");
                    }
                    break;
                case 2://用户信息获取
                    // arg1 carries the user's vip value; 0 shows the membership dialog, and arg2
                    // is not read here.
                    if (msg.arg1 == 0) {//非会员
                        VipDialog.getInstance().showVipDialog(ScanFormActivity.this, false);
                    } else {
                        // For members nothing happens when recognition has not yet produced a URL.
                        if (!excURL.isEmpty())
                            httpDownloadFile(excURL, 2, true);
                    }
                    break;
                case 5:
                    String share = String.valueOf(msg.obj);
                    // Matches the exact item names from the share dialog; any other name does
                    // nothing.
                    if (share.equals("分享到微信")) {
                        if (!shareUri.equals(""))
                            ShareUtils.shareWechatFriend(ScanFormActivity.this, new File(shareUri));
                        else
                            ToastUtils.showToast(ScanFormActivity.this, "导出Excel文件后，才可分享当前Excel文件");
                    } else if (share.equals("分享到QQ")) {
                        if (!shareUri.equals(""))
                            ShareUtils.shareQQFriend(ScanFormActivity.this, new File(shareUri));
                        else
                            ToastUtils.showToast(ScanFormActivity.this, "导出Excel文件后，才可分享当前Excel文件");
                    }
                    break;
                // Posted only by selectAd: 30 when the ad flag equals 1, 31 otherwise or on error.
                case 30:
                    isShowAd = true;//显示广告
                    break;
                case 31:
                    isShowAd = false;//不显示广告
                    break;
                default:
                    break;
            }

            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });


    public void saveBitmap(Bitmap bitmap, String name) {
        String SaveDir;
        // Build.BRAND is compared exactly and case-sensitively; only that brand saves into the
        // Camera subfolder.
        if (android.os.Build.BRAND.equals("Xiaomi")) {
            SaveDir = "/DCIM/Camera/"; //小米手机保存路径
            // For a name "x.JPEG" the result is the external storage root followed by
            // "/DCIM/Camera/x.JPEG".
            SaveDir = Environment.getExternalStorageDirectory().getPath() + SaveDir + name;
        } else {
            SaveDir = "/DCIM/";        //一般手机的保存路径
            SaveDir = Environment.getExternalStorageDirectory().getPath() + SaveDir + name;
        }
        File file = new File(SaveDir);
        // An existing file with the same name is removed before writing.
        if (file.exists()) {
            file.delete();
        }


        boolean saved = false;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A null bitmap or a failed compress leaves saved false, which leads to the failure
            // toast below.
            if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                out.flush();
                // Closing here completes the file before insertImage copies it; the later
                // automatic close is harmless for FileOutputStream.
                out.close();
                // 插入图库
                MediaStore.Images.Media.insertImage(this.getContentResolver(), file.getAbsolutePath(), name, null);
                ToastUtils.showToast(this, "已导出图片");
                rlayout1.setClickable(true);
                saved = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Every failure path, exceptions included, re-enables the row and returns before the
        // broadcast.
        if (!saved) {
            ToastUtils.showToast(this, "导出失败！");
            rlayout1.setClickable(true);
            return;
        }
        // 发送广播，通知刷新相册
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The scan broadcast gets a file URI built from the absolute save path.
        Uri uri = Uri.parse("file://" + SaveDir);
        intent.setData(uri);
        sendBroadcast(intent);
    }

    private void httpGetUserInfo() {
        Map<String, String> maps = new ArrayMap<>();
        maps.put("appid", "9");
        // The stored user id is sent as "id", falling back to "-1".
        maps.put("id", SharedPreferencesUtil.getString(this, "user_id", "-1"));

        HttpManager.getInstance().HttpRequest(this, "http://www.scanner-api.example/fuzhu_web/appUser/getAppUserId.action", maps, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("--getUserInfo onError", e.toString());

                ToastUtils.showToast(ScanFormActivity.this, "请求失败，请检测网络后重试");
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("--getUserInfo onSuccess", response);

                GetUserInfoJavaBean userinfosuccess = new Gson().fromJson(response, GetUserInfoJavaBean.class);
                // Only code 1 with a user object posts message 2; any other reply posts nothing,
                // so the export tap then shows no feedback.
                if (userinfosuccess != null && userinfosuccess.getCode() == 1) {
                    if (userinfosuccess.getUser() != null) {
                        Message message = Message.obtain();
                        message.arg1 = userinfosuccess.getUser().getVip();//vip
                        message.arg2 = userinfosuccess.getUser().getVipUseNumber();//剩余可用次数

                        message.what = 2;
                        mHandler.sendMessage(message);
                    }
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the reader view once the activity is being destroyed.
        tbsReaderView.onStop();
    }

    TbsReaderView.ReaderCallback readerCallback = new TbsReaderView.ReaderCallback() {
        @Override
        public void onCallBackAction(Integer integer, Object o, Object o1) {
        }
    };

    //打开文件
    private void openFile(String excExstPath) {
        File file = new File(excExstPath);
        if (!file.exists()) {
            Toast.makeText(this, "文件不存在", Toast.LENGTH_LONG).show();
        }
        // The reader gets the file path and uses the external storage root as its temporary
        // directory.
        Bundle bundle = new Bundle();
        bundle.putString("filePath", excExstPath);//filePath：文件路径
        bundle.putString("tempPath", Environment.getExternalStorageDirectory().getPath());

        // The extension decides whether the reader accepts the file: ".../abc.xlsx" gives the name
        // "abc.xlsx" and the format "xlsx", and openFile runs only if preOpen returns true.
        if (tbsReaderView.preOpen(parseFormat(parseName(excExstPath)), false)) {
            tbsReaderView.openFile(bundle);
        }

    }

    //获取文件格式
    private String parseFormat(String fileName) {
        // With no dot, lastIndexOf gives -1, so the substring starts at 0 and the whole name is
        // returned, e.g. "report" stays "report".
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    //获取文件名称，为空时用当前时间戳代替
    private String parseName(String filePath) {
        // With no slash the whole path is returned; a trailing slash gives an empty name, which is
        // replaced by the current time in milliseconds.
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        if (TextUtils.isEmpty(fileName)) {
            fileName = String.valueOf(System.currentTimeMillis());
        }
        return fileName;
    }
    //---表格识别 end----------------------------------------------------------------------------

    private void selectAd() {//请求广告
        // The reply maps to message 30 when getEditiongg() equals 1, and to 31 for any other
        // value, a null result or a request error.
        HttpManager.getInstance().httpSelectAdPay(ScanFormActivity.this, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("-SelectAdPay onErr", e.toString());
                mHandler.sendEmptyMessage(31);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("-SelectAdPay onSu", response);
                AdPayJavaBean adPayJavaBean = new Gson().fromJson(response, AdPayJavaBean.class);
                if (adPayJavaBean != null && adPayJavaBean.getEditiongg() == 1) {
                    mHandler.sendEmptyMessage(30);//显示广告
                } else {
                    mHandler.sendEmptyMessage(31);
                }
            }
        });
    }

}
