/*
 * Signs a user in by phone number plus SMS code or through QQ authorization, or sends a WeChat
 * authorization request, and moves a successful login on to the main screen. Clicks, network
 * callbacks and QQ SDK callbacks post Messages to mHandler, which runs the SMS request (what 0),
 * handles the login result (what 10) and starts the QQ-based login (what 13). The SMS request
 * stores the code from the server response in smsCode, and the login button compares the typed
 * code against it before calling Login. Each login route is blocked until the agreement checkbox
 * sets isAgreed.
 */
package com.renvifen.scanner.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renvifen.scanner.R;
import com.renvifen.scanner.http.HttpManager;
import com.renvifen.scanner.http.javabean.GetVCodeJavaBean;
import com.renvifen.scanner.http.javabean.LoginJavaBean;
import com.renvifen.scanner.http.javabean.QQDataJavaBean;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.renvifen.scanner.utils.ToastUtils;
import com.renvifen.scanner.view.dialog.LoadingDialog;
import com.renvifen.scanner.wxapi.Constants;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener
{
    private static final String TAG = "LoginActivity";
    private Button btnGetCode,btnLogin;
    private EditText tel,code;
    /**
     * Drives the one-minute lockout of the get-code button; onDestroy cancels it so it does not
     * keep ticking after the screen is gone.
     */
    private TimeCount mTimeCount;
    private ImageView wechat,qq;
    private HttpManager httpManager;

    private CheckBox checkBox;
    private TextView tvUserAgreement,tvPrivacyPolicy;
    /**
     * Mirrors the agreement checkbox and starts false, so no login route runs until the box is
     * ticked.
     */
    private boolean isAgreed = false;

    private LoadingDialog mLoadingDialog;

    /**
     * Holds the code from the last successful SMS request; it stays empty until one succeeds, and
     * the login button rejects an empty value even when the typed code is empty too.
     */
    private String smsCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mLoadingDialog = new LoadingDialog(this, "登录中...");
        httpManager = HttpManager.getInstance();
        // Created before initView because the QQ click handler and onActivityResult both use
        // mTencent.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        initView();
    }

    private void initView() {
        tel = findViewById(R.id.et_login_tel);
        code = findViewById(R.id.et_login_SmsCode);
        btnGetCode = findViewById(R.id.btn_login_getSmsCode);
        btnLogin = findViewById(R.id.btn_login);
        checkBox = findViewById(R.id.cb_Ready);
        qq = findViewById(R.id.login_qq);
        qq.setOnClickListener(this);
        wechat = findViewById(R.id.login_wechat);
        wechat.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        btnGetCode.setOnClickListener(this);
        tvUserAgreement = findViewById(R.id.login_tv2);
        tvUserAgreement.setOnClickListener(this);
        tvPrivacyPolicy = findViewById(R.id.login_tv3);
        tvPrivacyPolicy.setOnClickListener(this);

        // 60000 ms in total with a tick every 1000 ms, so the button counts down once per second
        // for one minute.
        mTimeCount = new TimeCount(60000, 1000);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    isAgreed = true;
                }else {
                    isAgreed = false;
                }
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()){
            case R.id.btn_login_getSmsCode:
                // Goes through the handler instead of calling httpGetVCode directly, because case
                // 0 there checks the phone field and starts the countdown first.
                mHandler.sendEmptyMessage(0);
                break;
            case R.id.btn_login:
                if (isAgreed) {
                    // Both checks are needed: with no code fetched, smsCode is "" and an empty
                    // input would otherwise match it. Example: smsCode "1234" and input " 1234 "
                    // pass after trim.
                    if (code.getText().toString().trim().equals(smsCode)&&!smsCode.equals("") ) {
                        mLoadingDialog.show();
                        // The dialog is closed by case 10 in the handler on either outcome, or by
                        // onError in Login if the request fails.
                        Login(tel.getText().toString().trim());
                    } else {
                        ToastUtils.showToast(this, "验证码有误");
                    }
                } else {
                    ToastUtils.showToast(this, "请阅读并同意协议");
                }
                break;
            case R.id.login_wechat:
                if (isAgreed) {
                    // The request is sent only when the WeChat app is installed; otherwise a toast
                    // asks the user to install it.
                    if (Constants.wx_api.isWXAppInstalled()) {
                        SendAuth.Req req = new SendAuth.Req();
                        req.scope = "snsapi_userinfo";
                        req.state = "wechat_sdk_kuqi";
                        Constants.wx_api.sendReq(req);
                    }else {
                        ToastUtils.showToast(this,"未检测到微信客户端，请下载微信客户端后重试！");
                    }
                }  else {
                    ToastUtils.showToast(this, "请阅读并同意协议");
                }
                break;
            case R.id.login_qq:
                if (isAgreed) {
                /*qq登录*/
                    mIUiListener = new BaseUiListener();
                    mTencent.login(this, "all", mIUiListener);

                }else {
                    ToastUtils.showToast(this, "请阅读并同意协议");
                }
                break;
            case R.id.login_tv2:
                // The "text" extra is "0" for the agreement link and "1" for the privacy link, so
                // the target screen can tell the two apart.
                Intent intent = new Intent(LoginActivity.this, WebAgreeActivity.class);
                intent.putExtra("text", "0");
                startActivity(intent);
                break;
            case R.id.login_tv3:
                Intent intent1 = new Intent(LoginActivity.this, WebAgreeActivity.class);
                intent1.putExtra("text", "1");
                startActivity(intent1);
                break;
        }
    }

    /**
     * Posts the trimmed phone number. A response with code 1 saves its template parameter as the
     * expected SMS code. Any other response leaves smsCode unchanged, so a code fetched earlier
     * still works.
     */
    private void httpGetVCode(){
        Map<String, String> params = new ArrayMap<>();
        params.put("phoneNumber", tel.getText().toString().trim());
        httpManager.HttpRequest(this, "http://api.example/fuzhu_web/appRwmaUser/sampleTest.action", params, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("--Vcode onError", ""+e.toString());
                ToastUtils.showToast(LoginActivity.this,"获取验证码异常："+e.toString());
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("--Vcode onSuccess", "response received");
                // Gson returns null for an empty body, which is why bean is checked before its
                // code is read.
                GetVCodeJavaBean bean = new Gson().fromJson(response,GetVCodeJavaBean.class);
                if(bean != null && bean.getCode() == 1){
                    smsCode = String.valueOf(bean.getTemplateParam());
                    ToastUtils.showToast(LoginActivity.this,"获取验证码成功");
                }else {
                    ToastUtils.showToast(LoginActivity.this,"获取验证码异常：{}");
                }
            }
        });
    }

    /**
     * Logs in with just the phone number (the QQ path passes the openid in its place), plus the
     * device model and fixed app and channel ids. The outcome is always posted as message 10, with
     * obj 1 on success and 0 otherwise, so the UI work happens in the handler.
     */
    private void Login(String tel){
        Map<String, String> params = new ArrayMap<>();
        params.put("userTelephone", tel);
        params.put("equipment", Build.MODEL);
        params.put("appid", "9");
        params.put("channelid", "23");
        httpManager.HttpRequest(this, "http://api.example/fuzhu_web/appUser/appUserLogin.action", params, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                mLoadingDialog.close();
                ToastUtils.showToast(LoginActivity.this,"登录失败，请检查网络后重试");
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("--Login onSuccess", ""+response);
                LoginJavaBean bean = new Gson().fromJson(response,LoginJavaBean.class);
                if(bean != null && bean.getCode() == 1 && bean.getUser() != null){
                    Message message = Message.obtain();
                    // obj carries the result code (1 here). arg1 is the user id that case 10
                    // saves. arg2 holds the user's appid, which case 10 does not read.
                    message.obj = bean.getCode();
                    message.arg1 = bean.getUser().getId();
                    message.arg2 = bean.getUser().getAppid();
                    message.what = 10;
                    mHandler.sendMessage(message);
                }else {
                    Message message = Message.obtain();
                    // Every failure, including a null bean or a missing user, becomes code 0 so
                    // that case 10 shows the failure toast.
                    message.obj = 0;
                    message.what = 10;
                    mHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Bound to the thread that constructs the activity. Returning false lets Handler fall through
     * to its own handleMessage, which does nothing by default.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message message) {
            switch (message.what){
                case 0:
                    // The untrimmed text is checked here, so a field holding only spaces still
                    // starts the timer and sends an empty trimmed number.
                    if (!tel.getText().toString().isEmpty()){
                        mTimeCount.start();//开始计时
                        httpGetVCode();
                    }else {
                        ToastUtils.showToast(LoginActivity.this,"请填写手机号码");
                    }
                    break;
                case 10:
                    // Login always puts an Integer in obj, so this unboxing cast holds.
                    int code = (int) message.obj;
                    mLoadingDialog.close();
                    if(code == 1){
                        // Both values are stored as strings; user_id is arg1 turned to text by
                        // concatenation, e.g. 42 becomes "42". The activity then finishes, so Back
                        // does not return to login.
                        SharedPreferencesUtil.putString(LoginActivity.this,"isLogin","1");
                        SharedPreferencesUtil.putString(LoginActivity.this,"user_id",""+message.arg1);
                        startActivity(new Intent(LoginActivity.this,MainActivity.class));
                        finish();
                    }else {
                        ToastUtils.showToast(LoginActivity.this,"登录失败,请检查网络");
                    }
                    break;
                case 13:
                    // obj is the QQ openid posted by the user-info callback, and it is sent to
                    // Login as the telephone parameter.
                    String string = String.valueOf(message.obj);
                    Login(string);
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTimeCount.cancel();
    }

    private class TimeCount extends CountDownTimer
    {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            btnGetCode.setText("获取验证码");
            btnGetCode.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            btnGetCode.setEnabled(false);
            // Integer division of the remaining milliseconds, e.g. 45500 ms shows "45 秒"; the
            // button is kept disabled on every tick until onFinish restores it.
            btnGetCode.setText(millisUntilFinished / 1000 + " 秒");
        }
    }

    //--------------------------qq登录-----------------------------------

    private Tencent mTencent;
    private BaseUiListener mIUiListener;
    private UserInfo mUserInfo;


    /**
     * Handles the QQ authorization result. On success it reads openid, access_token and expires_in
     * from the JSON, gives them to mTencent, then fetches the user's profile. Only a profile with
     * a non-empty nickname leads to message 13 carrying the openid. A missing key throws
     * JSONException, which is only printed, so no login follows.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            Toast.makeText(LoginActivity.this, "授权成功", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "response received");
            JSONObject obj = (JSONObject) response;
            try {
                String openID = obj.getString("openid");
                String accessToken = obj.getString("access_token");
                String expires = obj.getString("expires_in");
                // The openid and token must be set before getQQToken, so that UserInfo is built
                // with them.
                mTencent.setOpenId(openID);
                mTencent.setAccessToken(accessToken, expires);
                QQToken qqToken = mTencent.getQQToken();
                mUserInfo = new UserInfo(getApplicationContext(), qqToken);
                mUserInfo.getUserInfo(new IUiListener() {
                    @Override
                    public void onComplete(Object o) {
                        Log.e(TAG, "登录成功" + o.toString());
                        QQDataJavaBean bean = new Gson().fromJson(o.toString(),QQDataJavaBean.class);
                        if(bean.getNickname() != null && !bean.getNickname().isEmpty()){
                            Message message = Message.obtain();
                            message.obj = openID;// the QQ account's own id: nicknames are not unique
                            message.what = 13;
                            mHandler.sendMessage(message);
                        }
                    }

                    @Override
                    public void onError(UiError uiError) {
                        Log.e(TAG, "登录失败" + uiError.toString());
                    }

                    @Override
                    public void onCancel() {
                        Log.e(TAG, "登录取消");
                    }

                    @Override
                    public void onWarning(int i) {

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(UiError uiError) {
            Toast.makeText(LoginActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            ToastUtils.showToast(LoginActivity.this, "授权取消");
        }

        @Override
        public void onWarning(int i) {
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code of the QQ login page
        if (requestCode == 11101) {
            // Hands the returned data to the SDK together with the last stored listener, which
            // then receives onComplete, onError or onCancel.
            Tencent.onActivityResultData(requestCode, resultCode, data, mIUiListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
