/*
 * Lets the user send a feedback text to the backend. A tap on the submit button reads the trimmed
 * text and posts it through HttpManager with the app id and the stored user id. When an answer
 * arrives, the server's result message is shown and the screen closes. A network error or an
 * unreadable answer only shows a toast, so the typed text stays for another try.
 */
package com.renvifen.scanner.activity;

import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.widget.EditText;

import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.base.TitleBarActivity;
import com.renvifen.scanner.http.HttpManager;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.renvifen.scanner.utils.ToastUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import okhttp3.Call;

public class FeedBackActivity extends TitleBarActivity implements View.OnClickListener {
    private EditText content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initTitle(this, true, false, "意见反馈");
        content = findViewById(R.id.feedback_et);
        findViewById(R.id.feedback_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String text = content.getText().toString().trim();
        // An empty or whitespace-only text is rejected before any request is made.
        if (text.isEmpty()) {
            ToastUtils.showToast(this, "请输入反馈内容");
            return;
        }
        Map<String, String> params = new ArrayMap<>();
        params.put("appid", "9");
        // A missing user_id preference falls back to "-1", so the request is still sent without a
        // signed-in user.
        params.put("userid", SharedPreferencesUtil.getString(this, "user_id", "-1"));
        params.put("content", text);
        HttpManager.getInstance().HttpRequest(this, "http://api.example/fuzhu_web/appFeedback/addFeedback.action", params, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                ToastUtils.showToast(FeedBackActivity.this, "提交失败，请检查网络后重试");
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    // optString gives an empty string when the answer has no result field, so the
                    // toast can be blank. The screen closes whatever the result says.
                    ToastUtils.showToast(FeedBackActivity.this, new JSONObject(response).optString("result"));
                    finish();
                } catch (JSONException e) {
                    ToastUtils.showToast(FeedBackActivity.this, "提交失败，请重试");
                }
            }
        });
    }
}
