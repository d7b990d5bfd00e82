/*
 * Shows one of two agreement texts in a web view, chosen by the "text" extra. "0" loads the user
 * agreement and any other value loads the privacy agreement, each with a matching title.
 */
package com.renvifen.scanner.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.base.TitleBarActivity;
import com.renvifen.scanner.view.MyWebView;

public class WebAgreeActivity extends TitleBarActivity {

    private MyWebView webView;
    private TextView textView;
    String string = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_agree);
        textView = findViewById(R.id.tv_agreement);
        webView = findViewById(R.id.webview1);
        webView.getSettings().setJavaScriptEnabled(true);   //启用支持javascript
        webView.getSettings().setDefaultTextEncodingName("utf-8");  //设置编码格式
        string = getIntent().getStringExtra("text");
        // The caller must supply the "text" extra, because equals is called on it directly.
        if (string.equals("0")) {
            initTitle(this, true, false, "用户协议");
            webView.loadUrl("http://smy.backend.example/xy/yhxy.txt");
        } else {
            initTitle(this, true, false, "隐私协议");
            webView.loadUrl("http://smy.backend.example/xy/ysxy.txt");
        }

    }
}
