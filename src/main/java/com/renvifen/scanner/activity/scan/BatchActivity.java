/*
 * Uploads a batch of image paths, handed over through the launching intent, for text, ID-card or
 * table recognition, then opens the matching result screen. A click on one of three layouts
 * triggers a user-info request; its callback checks the stored "vip" preference and calls
 * scanInfo, which calls batchFiles to upload the files. The raw response body reaches mHandler
 * with the recognition type as msg.what, and the handler parses it and starts the next activity.
 * The shared path list is filled by message 10 at creation and emptied by message 11 after a
 * successful upload. An ad-setting request at start sets isShowAd through messages 30 and 31.
 */
package com.renvifen.scanner.activity.scan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.gson.Gson;
import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.adapter.BatchAdapter;
import com.renvifen.scanner.activity.base.TitleBarActivity;
import com.renvifen.scanner.http.HttpManager;
import com.renvifen.scanner.http.HttpRequestCallBack;
import com.renvifen.scanner.http.javabean.AdPayJavaBean;
import com.renvifen.scanner.http.javabean.ScanFormJavaBean;
import com.renvifen.scanner.http.javabean.ScanIdCardJavaBean;
import com.renvifen.scanner.http.javabean.ScanTextJavaBean;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.renvifen.scanner.utils.ToastUtils;
import com.renvifen.scanner.view.dialog.LoadingDialog;
import com.renvifen.scanner.view.dialog.VipDialog;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class BatchActivity extends TitleBarActivity implements View.OnClickListener {
    // 批量识别
    private RecyclerView recyclerView;
    private ImageView vip1,vip2,vip3;
    /**
     * Clickable rows: rlayout1 starts table recognition (type 2), rlayout2 text (type 0) and
     * rlayout3 ID card (type 1).
     */
    private RelativeLayout rlayout1,rlayout2,rlayout3;
    private LoadingDialog mLoadingDialog;
    private BatchAdapter adapter;
    private HttpManager httpManager;
    /**
     * Set from the intent's "type" extra when message 10 finds paths, -1 when that extra is
     * absent; uploads use the type chosen by the click instead.
     */
    private int type = 0 ;
    /**
     * Image paths to upload, also passed to the adapter; each change to it is followed by
     * notifyDataSetChanged.
     */
    private List<String> list = new ArrayList<String>();

    // 是否会员在线
    private boolean isVipOnline = false;

    /**
     * Written only by handler messages 30 and 31, which selectAd sends after its ad-setting
     * request.
     */
    private boolean isShowAd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_scan);

        initTitle(BatchActivity.this, true, false, "批量识别");
        mLoadingDialog = new LoadingDialog(BatchActivity.this, "识别中..");
        // Empties the list before message 10 appends the intent's paths.
        list.clear();

        initView();
        // Queued rather than run inline, so the intent is read after onCreate returns, when
        // initView has already built the adapter that message 10 notifies.
        mHandler.sendEmptyMessage(10);
        httpManager = HttpManager.getInstance();

        selectAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        vip1 = findViewById(R.id.batch_vip1);
        vip2 = findViewById(R.id.batch_vip2);
        vip3 = findViewById(R.id.batch_vip3);
        rlayout1 = findViewById(R.id.batch_rl1);
        rlayout2 = findViewById(R.id.batch_rl2);
        rlayout3 = findViewById(R.id.batch_rl3);
        rlayout1.setOnClickListener(this);
        rlayout2.setOnClickListener(this);
        rlayout3.setOnClickListener(this);

        recyclerView = findViewById(R.id.scan_batch_recycler);
        // Two-column vertical staggered grid for the thumbnails.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        adapter = new BatchAdapter(BatchActivity.this, list);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see this intent, but its paths are loaded only when a message 10
        // is handled, and onCreate is the only place that sends one.
        setIntent(intent);
    }

    @Override
    public void onClick(View v) {
        // With an empty list each row shows a toast and sends no request.
        switch (v.getId()){
            case R.id.batch_rl1:
                if(list.size() > 0) {
                    getUserInfo(BatchActivity.this, 2);
                }else {
                    ToastUtils.showToast(BatchActivity.this, "上传识别文件不能空");
                }
                break;
            case R.id.batch_rl2:
                if(list.size() > 0){
                    getUserInfo(BatchActivity.this, 0);
                }else {
                    ToastUtils.showToast(BatchActivity.this, "上传识别文件不能空");
                }
                break;
            case R.id.batch_rl3:
                if(list.size() > 0) {
                    getUserInfo(BatchActivity.this, 1);
                }else {
                    ToastUtils.showToast(BatchActivity.this, "上传识别文件不能空");
                }
                break;
        }
    }


    private void batchFiles(List<String> list, int type) {
        mLoadingDialog.show();

        // Every path must exist: with three paths and the second missing, the loop returns at
        // index 1, closing the dialog before anything is uploaded.
        File[] files = new File[list.size()];
        for (int i = 0; i < list.size(); i++) {
            File file = new File(list.get(i));
            if (!file.exists()) {
                mLoadingDialog.close();
                Toast.makeText(BatchActivity.this, "文件不存在", Toast.LENGTH_SHORT).show();
                return;
            }
            files[i] = file;
        }

        HttpManager.getInstance().HttpOkGoFiles(BatchActivity.this,
                "http://www.scanner-api.example/fuzhu_web/smyaContent/uploadSmyaImg.action", type, files, new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Log.d("--batchFiles", response.body());
                        mLoadingDialog.close();
                        // msg.what carries the recognition type so the handler picks branch 0, 1
                        // or 2; the body travels in msg.obj.
                        Message msg = Message.obtain();
                        msg.obj = response.body();
                        msg.what = type;
                        mHandler.sendMessage(msg);

                        // 清除文件
                        for (File f: files) {
                            if(f.exists()) {
                                f.delete();
                            }
                        }
                        // then their paths, once the answer's message above has read the list
                        mHandler.sendEmptyMessage(11);
                    }
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        mLoadingDialog.close();
                        ToastUtils.showToast(BatchActivity.this, "上传识别文件失败!");
                    }
                });
    }
    private void getUserInfo(Context context, int type) {
        // Issues the user-info request, then registers the callback on the instance held in
        // httpManager.
        HttpManager.getInstance().getUserInfo(context);
        httpManager.setCallBack(new HttpRequestCallBack() {
            @Override
            public void callBack(String data, boolean status) {
                String vip = SharedPreferencesUtil.getString(BatchActivity.this, "vip");
                // Any stored value other than "0" allows the scan; the callback's data and status
                // arguments are not used.
                if(!vip.equals("0")) {
                    scanInfo(type);
                }else {
                    VipDialog.getInstance().showVipDialog(BatchActivity.this, false);
                }
            }
        });
    }


    /**
     * Returning false from this callback lets the Handler's own handleMessage run as well, which
     * does nothing here.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String str;
            switch(msg.what) {
                case 10:
                    if(getIntent().getStringArrayListExtra("pathList") != null && getIntent().getStringArrayListExtra("pathList").size() > 0) {
                        type = getIntent().getIntExtra("type", -1);
                        list.addAll(getIntent().getStringArrayListExtra("pathList"));
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 11://清除列表
                    list.clear();
                    adapter.notifyDataSetChanged();
                    break;

                case 0://文字
                    str = String.valueOf(msg.obj);
                    if(!str.isEmpty()) {
                        Gson gson = new Gson();
                        ScanTextJavaBean javaBean = gson.fromJson(str, ScanTextJavaBean.class);
                        // Text results need at least one entry per uploaded path. With 3 paths and
                        // 4 entries, the text of entries 0, 1 and 2 is joined in order and both
                        // addresses come from entry 2. When the check fails nothing is shown.
                        if(null != javaBean && javaBean.getCode() == 1 && javaBean.getDatas() != null && javaBean.getDatas().size() >= list.size()) {
                            String content = "";
                            for (int i = 0 ; i < list.size(); i++) {
                                content += javaBean.getDatas().get(i).getData();
                            }
                            Log.d("--batch-str == ", content);

                            Intent videoIntent = new Intent(BatchActivity.this, ScanTextRecordActivity.class);
                            videoIntent.putExtra("png_url", javaBean.getDatas().get(list.size()-1).getImgAddress());
                            videoIntent.putExtra("url",javaBean.getDatas().get(list.size()-1).getWordAddress());
                            videoIntent.putExtra("content", content);
                            startActivity(videoIntent);
                        }
                    }
                    break;
                case 1://证件
                    str = String.valueOf(msg.obj);
                    if(!str.isEmpty()) {
                        Gson gson = new Gson();
                        ScanIdCardJavaBean javaBean = gson.fromJson(str, ScanIdCardJavaBean.class);
                        if(null != javaBean && javaBean.getCode() == 1 && javaBean.getDatas() != null && !javaBean.getDatas().isEmpty()) {
                            // Only the first entry is used for an ID-card batch; its PDF address
                            // is passed on as "url".
                            String address = javaBean.getDatas().get(0).getPdfAddress();
                            Intent excelIntent = new Intent(BatchActivity.this, ScanIdCardRecordActivity.class);
                            excelIntent.putExtra("url", javaBean.getDatas().get(0).getPdfAddress());
                            startActivity(excelIntent);
                            Log.d("--batch-pdf == ", javaBean.getDatas().get(0).getPdfAddress());
                            ToastUtils.showToast(BatchActivity.this, "识别成功！");
                        }else {
                            ToastUtils.showToast(BatchActivity.this, "识别失败！");
                        }
                    }
                    break;
                case 2://表格
                    str = String.valueOf(msg.obj);
                    if(!str.isEmpty()) {
                        Gson gson = new Gson();
                        ScanFormJavaBean javaBean = gson.fromJson(str, ScanFormJavaBean.class);
                        if(null != javaBean && javaBean.getCode() == 1 && javaBean.getDatas() != null && !javaBean.getDatas().isEmpty()) {
                            // Each entry whose code is not "1" shows a toast, yet the record
                            // screen still opens. With two entries coded "0" and "1" there is one
                            // toast, and the addresses come from entry 1, the last.
                            for (int m =0; m < javaBean.getDatas().size(); m++) {
                                if(javaBean.getDatas().get(m).getCode().equals("1")){
                                    Log.d("--batch-excel == ", javaBean.getDatas().get(m).getExcelAddress());
                                }else {
                                    ToastUtils.showToast(BatchActivity.this, "未识别到表格！");
                                }
                            }
                            Intent formIntent = new Intent(BatchActivity.this, ScanFormRecordActivity.class);
                            formIntent.putExtra("png_url", javaBean.getDatas().get(javaBean.getDatas().size()-1).getImgAddress());
                            formIntent.putExtra("url", javaBean.getDatas().get(javaBean.getDatas().size()-1).getExcelAddress());
                            startActivity(formIntent);
                        }else {
                            ToastUtils.showToast(BatchActivity.this, "识别错误！");
                        }
                    }
                    break;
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

    private void scanInfo(int type) {
        // Any type other than 0 or 1 is uploaded as a table batch (2).
        if(type == 0) {
            //文字
            batchFiles(list,0);
        }else if(type == 1) {
            //证件
            batchFiles(list,1);
        }else {
            //表格
            batchFiles(list,2);

        }
    }

    private void selectAd() {
        // Uses the okhttp callback type from the com.zhy library rather than the OkGo callback
        // used for uploads.
        HttpManager.getInstance().httpSelectAdPay(BatchActivity.this, new com.zhy.http.okhttp.callback.StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("-SelectAdPay onErr", e.toString());
                mHandler.sendEmptyMessage(31);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("-SelectAdPay onSu", response);
                AdPayJavaBean payJavaBean = new Gson().fromJson(response, AdPayJavaBean.class);
                // An editiongg value of 1 sets isShowAd; a parse result of null, any other value,
                // or a request error clears it.
                if(null != payJavaBean && payJavaBean.getEditiongg() == 1) {
                    mHandler.sendEmptyMessage(30);
                }else {
                    mHandler.sendEmptyMessage(31);
                }
            }
        });
    }
}
