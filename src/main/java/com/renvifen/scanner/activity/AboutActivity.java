/*
 * Shows the app's label and its version name, both read from the package manager, under the title
 * 关于我们 set by initTitle.
 */
package com.renvifen.scanner.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.base.TitleBarActivity;

public class AboutActivity extends TitleBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initTitle(this, true, false, "关于我们");
        TextView name = findViewById(R.id.about_name);
        TextView version = findViewById(R.id.about_version);
        name.setText(getApplicationInfo().loadLabel(getPackageManager()));
        try {
            version.setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            version.setText("");
        }
    }
}
