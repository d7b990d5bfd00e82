/*
 * Submits an invite code for the current user. A tap on the submit button posts the trimmed code
 * through HttpManager with the app id and the stored user id. Gson parses the answer into
 * InviteCodeJavaBean, and its result message is always shown. The screen closes only when the
 * answer's code is 1, so a rejected code leaves the input in place for correction.
 */
package com.renvifen.scanner.activity;

import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.base.TitleBarActivity;
import com.renvifen.scanner.http.HttpManager;
import com.renvifen.scanner.http.javabean.InviteCodeJavaBean;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.renvifen.scanner.utils.ToastUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;

import okhttp3.Call;

public class InviteCodeActivity extends TitleBarActivity implements View.OnClickListener {
    private EditText code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_code);
        initTitle(this, true, false, "邀请码");
        code = findViewById(R.id.invite_et);
        findViewById(R.id.invite_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String text = code.getText().toString().trim();
        if (text.isEmpty()) {
            ToastUtils.showToast(this, "请输入邀请码");
            return;
        }
        Map<String, String> params = new ArrayMap<>();
        params.put("appid", "9");
        // Without a stored user_id the request carries "-1" as the user.
        params.put("userid", SharedPreferencesUtil.getString(this, "user_id", "-1"));
        params.put("inviteCode", text);
        HttpManager.getInstance().HttpRequest(this, "http://api.example/fuzhu_web/appUser/inviteCode.action", params, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                ToastUtils.showToast(InviteCodeActivity.this, "提交失败，请检查网络后重试");
            }

            @Override
            public void onResponse(String response, int id) {
                InviteCodeJavaBean bean = new Gson().fromJson(response, InviteCodeJavaBean.class);
                // Gson yields null for an empty input, so this guard keeps bean.getResult from
                // throwing.
                if (bean == null) {
                    ToastUtils.showToast(InviteCodeActivity.this, "提交失败，请重试");
                    return;
                }
                ToastUtils.showToast(InviteCodeActivity.this, bean.getResult());
                // Any code other than 1 keeps the screen open after the message.
                if (bean.getCode() == 1) {
                    finish();
                }
            }
        });
    }
}
