/*
 * Screen that translates text passed in an intent, lets the user pick source and target languages
 * from a popup menu, and copies either text box to the clipboard. Translation runs on a worker
 * thread through TransApi, and the result is posted back to the main-thread handler to fill the
 * lower box. Language picks, copy checks and the ad flag all arrive as messages on mHandler, keyed
 * by msg.what: 0 for a language change, 11 for a user-info reply, and 30 or 31 for the ad check.
 * Copying is not immediate: each copy click first fetches the user's record and copies only when
 * its vip value is non-zero; otherwise it shows the VIP dialog.
 */
package com.renvifen.scanner.translate;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.base.TitleBarActivity;
import com.renvifen.scanner.http.HttpManager;
import com.renvifen.scanner.http.javabean.AdPayJavaBean;
import com.renvifen.scanner.http.javabean.GetUserInfoJavaBean;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.renvifen.scanner.utils.ToastUtils;
import com.renvifen.scanner.view.dialog.LoadingDialog;
import com.renvifen.scanner.view.dialog.VipDialog;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class TranslateActivity extends TitleBarActivity implements View.OnClickListener{

    /**
     * Replaced on every getIntentData call and never null; a missing extra becomes an empty
     * string.
     */
    private String text = "";//待翻译的文本

    private TextView trans;//翻译按钮（已隐藏）
    private Button btnFrom;//开始的语言【联动popupMenu】
    private Button btnTo;//翻译成【联动popupMenu】
    private ImageView copy1;//复制原始文字
    private ImageView copy2;//复制翻译后的文字
    private EditText edString1;//原始文字
    private EditText edString2;//翻译后的文字

    /**
     * Each popup pick overwrites one of these with the code from chineseToLanguageCode, and both
     * keep their values across onNewIntent.
     */
    private String from, to;//开始语言，翻译成的语言【默认是自动/en】【PS：语种缩写，见chineseToLanguageCode()】

    private LoadingDialog loadingDialog;
    /**
     * Set true only when selectAd gets a reply whose editiongg is 1; any error or other value
     * leaves it false.
     */
    private boolean isShowAd = false;//是否显示广告


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translate);
        initTitle(this, true, false, "翻译");

        initView();
        selectAd();

        loadingDialog = new LoadingDialog(this, "翻译中..");

        from = "auto";//默认是自动
        to = "en";
        // Runs last because it needs edString1 from initView, the loadingDialog and the default
        // from/to; a non-empty extra starts a translation right away.
        getIntentData();//获取intent中的待翻译文本
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent keeps returning the first intent, so new text would be ignored;
        // the chosen from/to stay as they were.
        setIntent(intent);//需要，否则intent不会变化
        getIntentData();
    }

    /**
     * 获取待翻译的数据
     */
    private void getIntentData() {
        String extra = getIntent().getStringExtra("translate_text");
        // getStringExtra returns null when the key is missing; mapping that to an empty string
        // keeps the equals check below from throwing and sends no request.
        text = extra == null ? "" : extra;
        edString1.setText(text);
        if (!text.equals("")) {
            translate(text, from, to);//自动翻译文本
        }
    }

    /**
     * The request and the Gson parse both run off the main thread, and only the view update is
     * posted to handler. A null parse result or a missing trans_result list counts as failure and
     * shows a retry toast instead.
     */
    private void translate(String content, String fromLanguage, String toLanguage) {
        loadingDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                TransApi api = new TransApi();
                String result = api.getTransResult(content, fromLanguage, toLanguage);
                TranslateResult translateResult = new Gson().fromJson(result, TranslateResult.class);
                List<TranslateResult.TransResultBean> trans_result = translateResult == null ? null : translateResult.getTrans_result();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (trans_result == null) {//请求失败或接口返回错误
                            loadingDialog.close();
                            ToastUtils.showToast(TranslateActivity.this, "翻译失败，请重试");
                            return;
                        }
                        String des = "";
                        for (TranslateResult.TransResultBean t : trans_result) {
                            // Each segment is prefixed with a newline, so the text always begins
                            // with one: segments "a" and "b" give "\na\nb".
                            des += "\n" + t.getDst();
                        }
                        edString2.setText(des);
                        loadingDialog.close();
                    }
                });
            }
        }).start();
    }


    private void initView() {
        trans = findViewById(R.id.tv_translate);
        // The translate trigger stays hidden; translation starts from the intent or from a
        // language pick instead.
        trans.setVisibility(View.INVISIBLE);
        edString1 = findViewById(R.id.translate_etString1);
        edString2 = findViewById(R.id.translate_etString2);
        copy1 = findViewById(R.id.translate_copy1);
        copy2 = findViewById(R.id.translate_copy2);
        btnFrom = findViewById(R.id.translate_from);
        btnTo = findViewById(R.id.translate_to);

        btnFrom.setOnClickListener(this);
        btnTo.setOnClickListener(this);
        trans.setOnClickListener(this);
        copy1.setOnClickListener(this);
        copy2.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.translate_copy1:
                // Copy clicks go through httpGetUserInfo, which checks membership before anything
                // reaches the clipboard; an empty box only shows a toast.
                if (!edString1.getText().toString().isEmpty()) {
                    httpGetUserInfo(edString1.getText().toString());
                } else {
                    ToastUtils.showToast(this, "无可复制的内容");
                }
                break;
            case R.id.translate_copy2:
                if (!edString2.getText().toString().isEmpty()) {
                    httpGetUserInfo(edString2.getText().toString());
                } else {
                    ToastUtils.showToast(this, "无可复制的内容");
                }
                break;
            case R.id.translate_from://默认使用联动弹窗【选择语种】
                showPopupMenu(btnFrom, 0);
                break;
            case R.id.translate_to:
                showPopupMenu(btnTo, 1);
                break;
        }
    }

    /**
     * 字符串直接复制
     */
    private void setStringClip(String string) {
        // Guards direct callers; in the copy flow the text was already checked as non-empty before
        // the request.
        if (!string.isEmpty()) {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData mClipData = ClipData.newPlainText("Label", string);
            cm.setPrimaryClip(mClipData);//替换粘贴板中的数据,并使其变为最新的一条数据
            ToastUtils.showToast(this, "复制成功");
        } else {
            ToastUtils.showToast(this, "没有内容可以复制");
        }
    }


    /**
     * PopupMenu联动：自定义好语种对应的字母，参考menu_test.xml
     *
     * @param view
     * @param type 0:原始语种 1:翻译成
     */
    private void showPopupMenu(View view, final int type) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_test, popupMenu.getMenu());
        // 控制popupMenu居中显示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupMenu.setGravity(Gravity.CENTER);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                //按照对应的标准去解析
                Message msg = Message.obtain();
                // The pick is handed to mHandler as message 0 rather than handled inline, with
                // type in arg2 and the item's title in obj; the title, not the item id, later
                // selects the language code.
                msg.arg1 = item.getItemId();
                msg.arg2 = type;
                msg.obj = item.getTitle();
                msg.what = 0;
                mHandler.sendMessage(msg);
                return false;
            }
        });
        // 控制popupMenu消失
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });
        popupMenu.show();
    }


    /**
     * 将中文转成翻译接口支持的语种缩写，未知的原样返回
     *
     * @param name
     * @return
     */
    private String chineseToLanguageCode(String name) {
        String language;
        // Lookup uses the exact menu title text: "日语" gives "jp", while any title not listed here
        // is returned unchanged and sent to the API as it is.
        switch (name) {
            case "文言文":
                language = "wyw";
                break;
            case "中文":
                language = "zh";
                break;
            case "英语":
                language = "en";
                break;
            case "日语":
                language = "jp";
                break;
            case "韩语":
                language = "kor";
                break;
            case "俄语":
                language = "ru";
                break;
            case "法语":
                language = "fra";
                break;
            case "德语":
                language = "de";
                break;
            case "西班牙语":
                language = "spa";
                break;
            case "葡萄牙语":
                language = "pt";
                break;
            case "意大利语":
                language = "it";
                break;
            case "阿拉伯语":
                language = "ara";
                break;
            default:
                language = name;
                break;
        }
        return language;
    }

    /**
     * 主线程handler，用于回到主线程更新界面
     */
    private Handler handler = new Handler();

    /**
     * 接收所有的handler事件
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 31://没有广告费
                    isShowAd = false;
                    break;
                case 30://有广告费
                    isShowAd = true;
                    break;
                case 0://语种选择的联动
                    int type = msg.arg2;
                    String chinese = String.valueOf(msg.obj);
                    // Re-translates whatever is in the upper box now, so user edits are used
                    // rather than the original intent text; an empty box is still sent.
                    String oldStr = edString1.getText().toString();
                    if (type == 0) {//改变from
                        btnFrom.setText(chinese);
                        from = chineseToLanguageCode(chinese);//转化成语种缩写
                    } else {
                        btnTo.setText(chinese);
                        to = chineseToLanguageCode(chinese);
                    }
                    translate(oldStr, from, to);
                    break;
                case 11:
                    String clipString = String.valueOf(msg.obj);
                    // arg1 carries the vip value from the user record: 0 means not a member and
                    // opens the VIP dialog, and any other value allows the copy.
                    int vip = msg.arg1;
                    if (vip == 0) {//非会员
                        VipDialog.getInstance().showVipDialog(TranslateActivity.this, false);
                    } else {
                        setStringClip(clipString);
                    }
                    break;
            }
            return false;
        }
    });


    /**
     * 判断是否是付费时间
     */
    private void httpGetUserInfo(final String copy) {
        // The id falls back to "-1" when no user_id is stored, so the request is still sent.
        Map<String, String> params = new ArrayMap<>();
        params.put("appid", "9");
        params.put("id", SharedPreferencesUtil.getString(this, "user_id", "-1"));
        HttpManager.getInstance().HttpRequest(this, "http://api.scanner.example/fuzhu_web/appUser/getAppUserId.action", params, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("--getUserInfo onError", e.toString());
                ToastUtils.showToast(TranslateActivity.this, "请求失败，请检测网络后重试");
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("--getUserInfo onSuccess", response);
                GetUserInfoJavaBean bean = new Gson().fromJson(response, GetUserInfoJavaBean.class);
                // Only code 1 with a non-null user counts as success; anything else shows a retry
                // toast and copies nothing.
                if (bean == null || bean.getCode() != 1 || bean.getUser() == null) {
                    ToastUtils.showToast(TranslateActivity.this, "请求失败，请重试");
                    return;
                }
                // Forwarded to mHandler as message 11 with the text to copy in obj, so the VIP
                // check and the clipboard write happen there.
                Message msg = Message.obtain();
                msg.arg1 = bean.getUser().getVip();//会员状态
                msg.arg2 = bean.getUser().getVipUseNumber();//VIP使用次数
                msg.obj = copy;
                msg.what = 11;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * 是否是广告版本
     */
    private void selectAd() {
        HttpManager.getInstance().httpSelectAdPay(this, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("-SelectAdPay onErr", e.toString());
                // A failed request is treated as no ads: message 31 sets isShowAd to false.
                mHandler.sendEmptyMessage(31);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("-SelectAdPay onSu", response);
                AdPayJavaBean bean = new Gson().fromJson(response, AdPayJavaBean.class);
                // A null parse or any editiongg other than 1 also means no ads; only exactly 1
                // sends message 30.
                if (bean == null || bean.getEditiongg() != 1) {
                    mHandler.sendEmptyMessage(31);
                    return;
                }
                mHandler.sendEmptyMessage(30);
            }
        });
    }

}
