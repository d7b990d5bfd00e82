/*
 * Lists the membership packages fetched from the server and starts payment for the selected one.
 * onResume fetches the list each time, and the HTTP callback hands the raw body to mHandler as
 * message 0. The handler rebuilds vipList as one string map per package and marks the first one
 * selected. Tapping a package updates pos and the "posi" flags. The open button sends the package
 * at pos to the payment endpoint and opens the returned address with ACTION_VIEW.
 */
package com.renvifen.scanner.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.adapter.VipMealAdapter;
import com.renvifen.scanner.activity.adapter.inte.LayoutCallBack;
import com.renvifen.scanner.activity.base.TitleBarActivity;
import com.renvifen.scanner.camera.CustomCameraActivity;
import com.renvifen.scanner.http.HttpManager;
import com.renvifen.scanner.http.javabean.H5PayJavaBean;
import com.renvifen.scanner.http.javabean.SetMealJavaBean;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.renvifen.scanner.utils.ToastUtils;
import com.renvifen.scanner.view.dialog.LoadingDialog;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class VipCenterActivity extends TitleBarActivity implements View.OnClickListener {

    private Button openVip;
    private RecyclerView recyclerView;
    private VipMealAdapter adapter;
    /**
     * One map per package with the keys sj_price, ck_price, meal_name, meal_des and posi. posi is
     * "1" for the selected entry and "0" for all the others.
     */
    private List<Map<String, String>> vipList = new ArrayList<>();
    private LoadingDialog mLoadingDialog;
    private LinearLayout lin1,lin2;
    private boolean isPay;
    /**
     * Index of the selected package. It must stay a valid index into vipList and match the entry
     * whose posi is "1".
     */
    private int pos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_center);
        initTitle(this, true, false, "会员中心");
        mLoadingDialog = new LoadingDialog(this, "加载中...");
        initView();
    }

    private void initView() {
        openVip = findViewById(R.id.vip_center_open);
        openVip.setOnClickListener(this);
        lin1 = findViewById(R.id.vip_lin1);
        lin2 = findViewById(R.id.vip_lin2);
        lin1.setOnClickListener(this);
        lin2.setOnClickListener(this);
        recyclerView = findViewById(R.id.vip_recycler);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        adapter = new VipMealAdapter(this, vipList);
        recyclerView.setAdapter(adapter);
        // Marks only the tapped entry. For three packages and a tap on position 2, the posi values
        // become 0, 0, 1, and the open button then uses entry 2.
        adapter.setClickBack(new LayoutCallBack() {
            @Override
            public void layoutBack(int position) {
                pos = position;
                for (int i = vipList.size() - 1; i >= 0; i--) {
                    if (pos != i)
                        vipList.get(i).put("posi", "0");
                    else
                            vipList.get(i).put("posi", "1");
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches on every resume, so the list is reloaded when returning from the payment page
        // opened by HttpOpenVIP.
        httpSetMeal();
    }

    //获取套餐
    private void httpSetMeal() {
        // The dialog is closed either in onError or in the handler's message 0, which is how every
        // successful response arrives.
        mLoadingDialog.show();
        Map<String, String> map = new ArrayMap<>();
        map.put("appid", "9");   //应用id
        HttpManager.getInstance().HttpRequest(this, "http://www.backend.example/fuzhu_web/setmeal/getAppSetmeal.action", map, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("--SetMeal onError", e.toString());
                mLoadingDialog.close();
            }

            @Override
            public void onResponse(String object, int id) {
                Log.d("--SetMeal Success", object);
                // The body goes through mHandler, so parsing and the list changes run on the main
                // thread the handler was created on.
                Message message = Message.obtain();
                message.obj = object;
                message.what = 0;
                mHandler.sendMessage(message);

            }
        });
    }

    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                mLoadingDialog.close();
                String object = String.valueOf(msg.obj);
                SetMealJavaBean javaBean = new Gson().fromJson(object, SetMealJavaBean.class);

                // Any code other than 1 keeps the old list and only shows the connection toast.
                if (javaBean.getCode() == 1) {
                    Map<String, String> map;
                    // Clearing the list and resetting pos together keep pos in range. If the list
                    // held four packages with pos 3 and the new list has two, pos would otherwise
                    // point past the end when the open button is tapped.
                    vipList.clear();
                    pos = 0;
                    for (int i = 0; i < javaBean.getData().size(); i++) {
                        map = new HashMap<>();
                        // Appending "" turns each field into a string, and a null field becomes
                        // the text "null".
                        map.put("sj_price", javaBean.getData().get(i).getSjPrice() + "");
                        map.put("ck_price", javaBean.getData().get(i).getCkPrice() + "");
                        map.put("meal_name", javaBean.getData().get(i).getSetmealName() + "");
                        map.put("meal_des", javaBean.getData().get(i).getSetmealDescribe() + "");
                        // Only the first package starts selected, which matches pos = 0.
                        if (i == 0)
                            map.put("posi", "1");
                        else map.put("posi", "0");
                        vipList.add(map);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    ToastUtils.showToast(VipCenterActivity.this, "无法连接服务器，请检查网络！");
                }
            }
            return false;
        }
    });

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vip_center_open:
                //调微信支付接口
                if(vipList.size()>0)
                HttpOpenVIP(vipList.get(pos).get("meal_name"), vipList.get(pos).get("sj_price"), vipList.get(pos).get("meal_des"));
                else ToastUtils.showToast(this,"没有可充值的套餐");
                break;
            // Both shortcut rows open the camera screen and close this one.
            case R.id.vip_lin1:
                Intent intent = new Intent(VipCenterActivity.this, CustomCameraActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.vip_lin2:
                Intent intent1 = new Intent(VipCenterActivity.this, CustomCameraActivity.class);
                startActivity(intent1);
                finish();
                break;
        }
    }

    //开通会员接口
    private void HttpOpenVIP(String s_name, String price, String meal_des) {
        // Builds the order: the selected package's sj_price as total_amount, its name as subject
        // and its description as body. The stored user fields are added too, each falling back to
        // "-1" when missing.
        Map<String, String> map = new ArrayMap<>();
        map.put("total_amount", price);   //支付金额
        map.put("subject", s_name);   //订单标题
        map.put("body", meal_des);     //订单描述

        map.put("userid", SharedPreferencesUtil.getString(this, "user_id", "-1"));   //用户id
        map.put("appid", "9");   //应用id
        map.put("channelid", "23"); //渠道ID
        map.put("userTelephone", SharedPreferencesUtil.getString(this, "userTelephone", "-1") + "");   //用户手机号
        map.put("userNumber", SharedPreferencesUtil.getString(this, "userNumber", "-1") + "");   //用户名称

        HttpManager.getInstance().HttpRequest(this, "http://www.backend.example/fuzhu_web/wxPay/toWXWrapPay.action", map, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Errors are only logged, so a failed order shows nothing to the user.
                Log.d("--open succ", e.toString());
            }

            @Override
            public void onResponse(String object, int id) {
                Log.d("--open succ", object);
                H5PayJavaBean javaBean = new Gson().fromJson(object, H5PayJavaBean.class);
                //h5调微信支付
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // getData() is parsed as a Uri and opened with ACTION_VIEW, so payment continues
                // in whichever app handles that address.
                Uri content_url = Uri.parse(javaBean.getData());
                intent.setData(content_url);
                startActivity(intent);

            }
        });
    }

}
