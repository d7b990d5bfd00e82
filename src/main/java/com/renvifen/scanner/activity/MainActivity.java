/*
 * Hosts the two-page home screen: a ViewPager holds a main page and a profile page, and three
 * bottom entries either switch between them or open the camera screen. On creation it asks for
 * storage access, initialises analytics, shows a dialog once on the first launch and starts a
 * version check. The check's response goes through mHandler to an update prompt. mHandler also
 * clears the back-press exit flag two seconds after the first Back press.
 */
package com.renvifen.scanner.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.base.NoTitleBarActivity;
import com.renvifen.scanner.activity.fragment.FragmentMain;
import com.renvifen.scanner.activity.fragment.FragmentMy;
import com.renvifen.scanner.camera.CustomCameraActivity;
import com.renvifen.scanner.http.HttpManager;
import com.renvifen.scanner.http.HttpRequestCallBack;
import com.renvifen.scanner.http.javabean.CheckVersionJavaBean;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.renvifen.scanner.utils.ToastUtils;
import com.renvifen.scanner.view.NonSlipViewPager;
import com.renvifen.scanner.view.dialog.InfoDialog;
import com.umeng.commonsdk.UMConfigure;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class MainActivity extends NoTitleBarActivity implements View.OnClickListener {
    private LinearLayout lin1, lin2, lin3;
    private ImageView mhome, mmy;
    private boolean mIsExit = false;
    private TabLayout tabLayout;
    private NonSlipViewPager viewPager;
    private List<Fragment> fragmentList = new ArrayList<>();
    int currenttab = -1;
    private HttpManager httpManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        httpManager = HttpManager.getInstance();
        initView();
        getFilePermission();
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "");
        // isFirst is stored as text and parsed, with "1" as the default. The dialog therefore
        // appears on the first launch only, and "0" is written right after it.
        if (Integer.parseInt(SharedPreferencesUtil.getString(this, "isFirst", "1")) == 1) {
            InfoDialog.getInstance().showVipDialog(this);
            SharedPreferencesUtil.putString(this, "isFirst", "0");
        }
        // The response is not parsed here; it is handed to mHandler as message 10, which parses it
        // and may show the update dialog.
        httpManager.httpCheckVersion(this, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("-CheckVersion onErr", e.toString());
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("-CheckVersion onSu", response);
                Message msg = Message.obtain();
                msg.obj = response;
                msg.what = 10;
                mHandler.sendMessage(msg);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requested on every resume, so coming back from another screen refreshes the user data.
        httpManager.getUserInfo(this);
        httpManager.setCallBack(new HttpRequestCallBack() {
            @Override
            public void callBack(String data, boolean isErr) {
            }
        });
    }

    private void getFilePermission() {
        // Only the write permission is checked, but read and write are requested together under
        // request code 3, which onRequestPermissionsResult matches.
        String[] PERMISSIONS_STORAGE = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        //检查权限
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //没有权限，请求权限
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 3);
        }
    }

    private void initView() {
        lin1 = findViewById(R.id.lin_1);
        lin2 = findViewById(R.id.lin_2);
        lin3 = findViewById(R.id.lin_3);
        lin1.setOnClickListener(this);
        lin2.setOnClickListener(this);
        lin3.setOnClickListener(this);

        // The order sets the page indexes: 0 is FragmentMain and 1 is FragmentMy, and onClick
        // relies on this.
        fragmentList.add(new FragmentMain());
        fragmentList.add(new FragmentMy());

        mhome = findViewById(R.id.main_home);
        mmy = findViewById(R.id.main_my);

        viewPager = findViewById(R.id.view_pager1);
        viewPager.setAdapter(new MyFrageStatePagerAdapter(getSupportFragmentManager()));
        // The home icon starts selected because page 0 is shown first.
        mhome.setSelected(true);
        mmy.setSelected(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // Only the first result is checked. A grant needs no action; a denial shows a
                // toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, "请打开相机权限", Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, "请打开存储权限，否则部分功能会有异常", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Exits on a second press. The first press sets mIsExit and schedules message 0 after 2000 ms
     * to clear it; a second press before then finishes and ends the process. E.g. presses at 0 s
     * and 1.5 s exit, while presses at 0 s and 2.5 s only show the toast again.
     */
    private void Exit() {
        if (!mIsExit) {
            mIsExit = true;
            ToastUtils.showToast(this, "再按一次退出程序");
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            finish();
            System.exit(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Exit();
            // Back never reaches the superclass, so Exit alone decides what Back does.
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    class MyFrageStatePagerAdapter extends FragmentStatePagerAdapter {

        public MyFrageStatePagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Returns the instances already built in fragmentList instead of creating new ones, so
            // after initView the count is 2.
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            if (viewPager.getCurrentItem() == currenttab) {
                return;
            }

        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lin_1:
                viewPager.setCurrentItem(0, true);
                mhome.setSelected(true);
                mmy.setSelected(false);
                break;
            case R.id.lin_2:
                // The middle entry opens the camera screen and leaves the current page and icon
                // selection unchanged.
                Intent intent = new Intent(this, CustomCameraActivity.class);
                startActivity(intent);
                break;
            case R.id.lin_3:
                viewPager.setCurrentItem(1, true);
                mhome.setSelected(false);
                mmy.setSelected(true);
                break;
        }
    }

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 10:
                    String res = String.valueOf(message.obj);
                    CheckVersionJavaBean bean = new Gson().fromJson(res, CheckVersionJavaBean.class);
                    if (bean != null) {
                        // An update prompt appears only when code is "2" and an address is
                        // present; any other response is ignored.
                        if (bean.getCode().equals("2") && bean.getAddress() != null) {
                            showNoticeDialog(bean.getAddress(), bean.getEditionContent());
                        }
                    }
                    break;
                case 0:
                    // Arrives 2000 ms after the first Back press and closes the window for the
                    // second press.
                    mIsExit = false;
            }
            return false;
        }
    });

    /**
     * The positive button opens newUrl with ACTION_VIEW, which lets the system pick an app to
     * handle it; the negative button only closes the dialog.
     */
    private void showNoticeDialog(final String newUrl, String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("新版本");
        builder.setMessage("检测到新版本，您要下载吗?" + "\n" + "本次更新内容：" + "\n" + content);
        builder.setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                startActivity(intent);
            }
        });
        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }
}
