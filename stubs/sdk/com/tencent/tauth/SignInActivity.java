/*
 * No credential is checked, unlike a real QQ sign-in: the openid is a name-based UUID of the typed
 * number, so a number always maps to the same openid, and the token is random.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The QQ sign-in page of the QQ SDK stand-in: the user enters a QQ number and a nickname and
 * authorises, and the page returns what a sign-in returns (openid, which is the account's own,
 * access_token, expires_in, nickname). Back or "取消" cancels.
 */
public class SignInActivity extends Activity {
    public static final String EXTRA_RESPONSE = "response";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText account = new EditText(this);
        account.setHint("QQ号");
        final EditText nickname = new EditText(this);
        nickname.setHint("QQ昵称");
        Button authorise = new Button(this);
        authorise.setText("授权并登录");
        Button cancel = new Button(this);
        cancel.setText("取消");
        layout.addView(account);
        layout.addView(nickname);
        layout.addView(authorise);
        layout.addView(cancel);
        setContentView(layout);
        authorise.setOnClickListener(v -> {
            JSONObject response = new JSONObject();
            try {
                String name = nickname.getText().toString().trim();
                byte[] qq = account.getText().toString().trim().getBytes();
                response.put("openid", UUID.nameUUIDFromBytes(qq).toString().replace("-", ""));
                response.put("access_token", UUID.randomUUID().toString().replace("-", ""));
                response.put("expires_in", "7776000");
                response.put("nickname", name);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESPONSE, response.toString()));
            finish();
        });
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
