/*
 * Builds a PDF from two photos of an identity card, front and back, and then opens it in a viewer,
 * sometimes after a video ad. Photo paths arrive as extras on the launching intent and are read on
 * every resume. Network callbacks do not touch the screen directly: they post to mHandler, which
 * switches on the message code (0 upload result, 2 user info, 5 share choice, 30 and 31 ad
 * setting). The ad setting requested in onCreate and the VIP flag read from preferences decide in
 * showPDF whether an ad plays before the viewer opens.
 */
package com.renvifen.scanner.activity.scan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.base.TitleBarActivity;
import com.renvifen.scanner.ad.TTAdManagerHolder;
import com.renvifen.scanner.camera.IdCardCameraActivity;
import com.renvifen.scanner.http.HttpManager;
import com.renvifen.scanner.http.javabean.AdPayJavaBean;
import com.renvifen.scanner.http.javabean.GetUserInfoJavaBean;
import com.renvifen.scanner.http.javabean.ScanIdCardJavaBean;
import com.renvifen.scanner.utils.Base64Util;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.renvifen.scanner.utils.ToastUtils;
import com.renvifen.scanner.view.dialog.AdVideoCallBack;
import com.renvifen.scanner.view.dialog.ItemCallBack;
import com.renvifen.scanner.view.dialog.LoadingDialog;
import com.renvifen.scanner.view.dialog.ShareDialog;
import com.renvifen.scanner.view.dialog.VipDialog;
import com.renvifen.scanner.wxapi.ShareUtils;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.util.Map;

import okhttp3.Call;

public class ScanIdCardActivity extends TitleBarActivity implements View.OnClickListener {
    private ImageView imgBack, imgFace, imgShare;
    private Button btn_create;

    /**
     * Index 0 holds the front photo path and index 1 the back photo path, filled by getIdCardImage
     * and read in that order by httpScanImg.
     */
    private String[] path = new String[2];

    /**
     * Each flag turns true once a photo for that side has been loaded, and PDF creation needs
     * both.
     */
    private boolean isFace, isBack;

    /**
     * Set from the first item of a successful upload response, then passed to showPDF and used as
     * the download address.
     */
    private String pdfUrl = "";
    /**
     * Local path of the downloaded file; the share handler treats an empty value as nothing to
     * share yet.
     */
    private String shareUri = "";

    private AlertDialog dialog;
    /**
     * mLoadingDialog covers the upload and loadingDialog covers the download.
     */
    private LoadingDialog mLoadingDialog, loadingDialog, loadingDialog1;

    private ShareDialog shareDialog;
    private TTAdManagerHolder adMangage;

    /**
     * Switched by messages 30 and 31 from selectAd; it stays false until the ad setting reply is
     * handled.
     */
    private boolean isShowAd = false;
    /**
     * Set once in initData from the stored "vip" value.
     */
    private boolean isVIP = false;

    /**
     * @param context  上一个Activity
     * @param filePath 图片地址
     * @param type     图片正反面 1正面，2反面
     */
    public static Intent BuildIntent(Context context, String filePath, int type) {
        // Type 1 marks the front and 2 the back; getIdCardImage ignores any other value, so such a
        // photo is never shown or stored.
        Intent intent = new Intent(context, ScanIdCardActivity.class);
        intent.putExtra("idcard_path", filePath);
        intent.putExtra("idcard_type", type);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_id_card);
        initTitle(this, true, false, "PDF制作");
        initView();
        initData();
        // The ad request runs in the background and its reply comes back through mHandler, which
        // is handled on the main thread after onCreate returns, so adMangage is assigned by the
        // time message 30 uses it.
        selectAd();
        adMangage = TTAdManagerHolder.getInstance();

        shareDialog = ShareDialog.getInstance();
        mLoadingDialog = new LoadingDialog(this, "识别中...");
        loadingDialog = new LoadingDialog(this, "下载中，请稍候。");
    }

    private void initData() {
        isFace = false;
        isBack = false;
        // Only the exact stored string "1" counts as VIP; any other value leaves isVIP false.
        if (SharedPreferencesUtil.getString(this, "vip").equals("1")) {
            isVIP = true;
        } else {
            isVIP = false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets getIdCardImage in onResume see the newest photo extras
        // instead of the first ones.
        setIntent(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so resuming with the same intent just reloads the same side into
        // the same slot.
        getIdCardImage();
    }

    /**
     * 获取拍摄的图片
     */
    private void getIdCardImage() {
        String filePath = getIntent().getStringExtra("idcard_path");
        // With no path extra, both slots and flags stay as they were.
        if (filePath == null || filePath.equals("")) {
            return;
        }
        int type = getIntent().getIntExtra("idcard_type", 0);
        if (type == 1) {
            //正面
            Glide.with(this).load(filePath).into(imgFace);
            path[0] = filePath;
            isFace = true;
        } else if (type == 2) {
            //背面
            Glide.with(this).load(filePath).into(imgBack);
            path[1] = filePath;
            isBack = true;
        }
    }

    private void initView() {

        imgShare = findViewById(R.id.Share);
        imgShare.setOnClickListener(this);

        btn_create = findViewById(R.id.btn_create_pdf);

        imgFace = findViewById(R.id.make_idcard_i);
        imgBack = findViewById(R.id.make_idcard_b);

        btn_create.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        imgFace.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_create_pdf:
                // Both sides are required; for example, with only the front taken, isBack is false
                // and the toast is shown instead.
                if (isBack && isFace) {
                    //生成
                    httpScanImg();

                } else {
                    ToastUtils.showToast(this, "上传身份证正反面后才可生成PDF");
                }
                break;
            case R.id.Share:
                shareDialog.showPopupMenu(ScanIdCardActivity.this, imgShare);
                shareDialog.setCallBack(new ItemCallBack() {
                    @Override
                    public void itemCallback(String share) {
                        // The chosen menu label travels to the handler as message 5, with the
                        // label string in obj.
                        Message msg = Message.obtain();
                        msg.what = 5;
                        msg.obj = share;
                        mHandler.sendMessage(msg);
                    }
                });
                break;
            case R.id.make_idcard_b:
                //背面
                Intent intentb = new Intent(this, IdCardCameraActivity.class);
                // The scan type uses the same numbering as idcard_type: 2 for the back and 1 for
                // the front.
                intentb.putExtra("id_scanType", 2);
                startActivity(intentb);
                break;
            case R.id.make_idcard_i:
                //正面
                Intent intentf = new Intent(this, IdCardCameraActivity.class);
                intentf.putExtra("id_scanType", 1);
                startActivity(intentf);
                break;
        }
    }

    private void httpScanImg() {
        mLoadingDialog.show();
        File[] files = new File[2];
        // Both images are compressed and saved before any upload; if either saved file is missing,
        // the dialog closes and nothing is sent.
        for (int i = 0; i < 2; i++) {
            Bitmap mbmp = Base64Util.compressImageFromFile(path[i]);
            File mfile = Base64Util.saveBitmapFile(mbmp, path[i]);
            if (!mfile.exists()) {
                mLoadingDialog.close();
                Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
                return;
            }
            files[i] = mfile;
        }

        // On success the raw body goes to the handler as message 0, and the handler closes the
        // dialog; on error the dialog is closed here.
        HttpManager.getInstance().HttpOkGoFiles(this, "http://www.scanner-api.example/fuzhu_web/smyaContent/uploadSmyaImg.action", 1, files, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                Log.d("--idcard", response.body());
                Message msg = Message.obtain();
                msg.obj = response.body();
                msg.what = 0;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                ToastUtils.showToast(ScanIdCardActivity.this, "生成失败!");
                mLoadingDialog.close();
            }
        });

    }

    private void httpDownloadFile(String uri, int type) {
        loadingDialog.show();
        HttpManager.getInstance().downloadFile(this, uri, type, new FileCallback() {
            @Override
            public void onSuccess(Response<File> response) {
                Log.d("--idc-download", response.body().toString());
                // The file's toString is kept as its path, which the share handler later wraps in
                // a File.
                shareUri = response.body().toString();
                ToastUtils.showToast(ScanIdCardActivity.this, "已成功下载至手机中！");
                loadingDialog.close();
            }

            @Override
            public void onError(Response<File> response) {
                super.onError(response);
                ToastUtils.showToast(ScanIdCardActivity.this, "下载失败！");
                loadingDialog.close();
            }
        });
    }

    private void httpGetUserInfo() {
        Map<String, String> param = new ArrayMap<>();
        // The request sends a fixed app id and the stored user id, which defaults to "-1" when
        // none is saved.
        param.put("appid", "9");
        param.put("id", SharedPreferencesUtil.getString(this, "user_id", "-1"));
        HttpManager.getInstance().HttpRequest(this, "http://www.scanner-api.example/fuzhu_web/appUser/getAppUserId.action", param, new com.zhy.http.okhttp.callback.StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("--getUserInfo onError", e.toString());
                ToastUtils.showToast(ScanIdCardActivity.this, "请求失败，请检测网络后重试");

            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("--getUserInfo onSuccess", response);
                GetUserInfoJavaBean bean = new Gson().fromJson(response, GetUserInfoJavaBean.class);
                // Only code 1 with a user object continues; any other reply returns quietly and
                // posts nothing.
                if (bean == null || bean.getCode() != 1) {
                    return;
                }
                if (bean.getUser() == null) {
                    return;
                }
                //手机号，服务器编号
                SharedPreferencesUtil.putString(ScanIdCardActivity.this, "userTelephone", bean.getUser().getUserTelephone());
                SharedPreferencesUtil.putString(ScanIdCardActivity.this, "userNumber", bean.getUser().getUserNumber());

                //VIP状态及使用次数
                Message msg = Message.obtain();
                // arg1 carries the VIP flag and arg2 the use count; the handler reads only arg1.
                msg.arg1 = bean.getUser().getVip();
                msg.arg2 = bean.getUser().getVipUseNumber();
                msg.what = 2;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * The handler is created with the activity, so it runs on the main thread. Returning false
     * leaves each message open to the Handler's own handleMessage as well.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    //识别返回结果，Code为1表示成功，其他失败
                    mLoadingDialog.close();
                    String str = String.valueOf(msg.obj);
                    Gson gson = new Gson();
                    ScanIdCardJavaBean scanIdCardJavaBean = gson.fromJson(str, ScanIdCardJavaBean.class);
                    // A reply counts as success only if code is 1 and the data list is not empty;
                    // for example, code 1 with one item sets pdfUrl to that item's pdfAddress.
                    if (scanIdCardJavaBean != null && scanIdCardJavaBean.getCode() == 1 && scanIdCardJavaBean.getDatas() != null && !scanIdCardJavaBean.getDatas().isEmpty()) {
                        pdfUrl = scanIdCardJavaBean.getDatas().get(0).getPdfAddress();
                        showPDF(pdfUrl);
                    } else {
                        ToastUtils.showToast(ScanIdCardActivity.this, "识别失败！");
                    }
                    break;
                case 2:
                    //非VIP用户弹窗充值提示，VIP用户下载PDF
                    if (msg.arg1 == 0) {
                        VipDialog.getInstance().showVipDialog(ScanIdCardActivity.this, false);
                    } else {
                        httpDownloadFile(pdfUrl, 1);
                    }
                    break;
                case 5:
                    String share = String.valueOf(msg.obj);
                    // Labels must match exactly; any other label is ignored.
                    if (share.equals("分享到微信")) {
                        if (!shareUri.equals("")) {
                            ShareUtils.shareWechatFriend(ScanIdCardActivity.this, new File(shareUri));
                        } else {
                            ToastUtils.showToast(ScanIdCardActivity.this, "生成PDF文件后，才可分享当前PDF文件");
                        }
                    } else if (share.equals("分享到QQ")) {
                        if (!shareUri.equals("")) {
                            ShareUtils.shareQQFriend(ScanIdCardActivity.this, new File(shareUri));
                        } else {
                            ToastUtils.showToast(ScanIdCardActivity.this, "生成PDF文件后，才可分享当前PDF文件");
                        }
                    }
                    break;
                case 30:
                    // Ads are turned on and the ad manager is set up early, before showPDF needs
                    // it.
                    isShowAd = true;
                    adMangage.initAd(ScanIdCardActivity.this);
                    break;
                case 31:
                    isShowAd = false;
                    break;
            }
            return false;
        }
    });

    private void selectAd() {
        HttpManager.getInstance().httpSelectAdPay(this, new com.zhy.http.okhttp.callback.StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("-SelectAdPay onErr", e.toString());
                mHandler.sendEmptyMessage(31);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("-SelectAdPay onSu", response);
                Gson gson = new Gson();
                AdPayJavaBean adPayJavaBean = gson.fromJson(response, AdPayJavaBean.class);
                // Ads are shown only when editiongg equals 1; a failed parse or any other value
                // posts 31 and leaves ads off.
                if (adPayJavaBean != null && adPayJavaBean.getEditiongg() == 1) {
                    mHandler.sendEmptyMessage(30);
                } else {
                    mHandler.sendEmptyMessage(31);
                }
            }
        });
    }


    /**
     * 展示PDF：需要展示广告且非VIP时先播放视频广告，否则直接跳转
     */
    private void showPDF(final String filePath) {
        // With ads off, or ads on for a VIP user, the viewer opens at once. A non-VIP user with
        // ads on sees the video first, and the viewer opens only when the callback reports the
        // video finished.
        if (isShowAd) {
            if (isVIP) {
                //VIP直接显示,跳转至展示界面
                Intent mintent = new Intent(this, ScanIdCardRecordActivity.class);
                mintent.putExtra("url", filePath);
                this.startActivity(mintent);
            } else {
                //弹出广告
                adMangage.initAd(this);
                adMangage.showVedio(this);
                adMangage.setCallBack(new AdVideoCallBack() {
                    @Override
                    public void callback(boolean isFinish) {
                        if (isFinish) {
                            //跳转至展示界面
                            Intent intent = new Intent(ScanIdCardActivity.this, ScanIdCardRecordActivity.class);
                            intent.putExtra("url", filePath);
                            ScanIdCardActivity.this.startActivity(intent);
                        }
                    }
                });
            }
        } else {
            Intent intent = new Intent(this, ScanIdCardRecordActivity.class);
            intent.putExtra("url", filePath);
            this.startActivity(intent);
        }
        // finish is called right away in every branch, so in the ad branch the viewer is started
        // from the callback after this activity has already begun finishing.
        this.finish();
    }


}
