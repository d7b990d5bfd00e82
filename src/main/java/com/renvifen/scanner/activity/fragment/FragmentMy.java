/*
 * Shows the account page: the stored phone number as a nickname, a VIP status line and rows that
 * open other screens or show short messages. Each row's click is dispatched by view id in onClick.
 * On every resume it asks the shared HttpManager for user info and registers a callback. That
 * callback posts message 0 to mHandler, which re-reads the phone number and VIP flag from shared
 * preferences and updates the two text views.
 */
package com.renvifen.scanner.activity.fragment;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.AboutActivity;
import com.renvifen.scanner.activity.FeedBackActivity;
import com.renvifen.scanner.activity.InviteCodeActivity;
import com.renvifen.scanner.activity.LoginActivity;
import com.renvifen.scanner.activity.VipCenterActivity;
import com.renvifen.scanner.http.HttpManager;
import com.renvifen.scanner.http.HttpRequestCallBack;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.renvifen.scanner.utils.ToastUtils;

public class FragmentMy extends Fragment implements View.OnClickListener {

    private View view;
    private HttpManager httpManager;
    private AlertDialog Dlg;
    private RelativeLayout feedback_layout, customer_layout,
            evaluate_layout, about_layout, clean_layout, logout_layout,invite_layout, open_vip_layout;
    private TextView nickname, vipInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuses the view built earlier, detaching it from any previous parent because a View
        // cannot have two parents.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_my, container, false);
            httpManager = HttpManager.getInstance();
            initView();
        }
        return view;
    }

    private void initView() {
        nickname = view.findViewById(R.id.my_nickname_tv);
        vipInfo = view.findViewById(R.id.my_vipTip_tv);
        // Shows the stored phone number right away, before the refresh in onResume completes.
        nickname.setText(SharedPreferencesUtil.getString(getActivity(), "userTelephone"));
        about_layout = view.findViewById(R.id.Rl_About);
        clean_layout = view.findViewById(R.id.Rl_Clean);
        customer_layout = view.findViewById(R.id.Rl_Customer);
        evaluate_layout = view.findViewById(R.id.Rl_Evaluate);
        feedback_layout = view.findViewById(R.id.Rl_feedback);
        logout_layout = view.findViewById(R.id.Rl_Logout);
        open_vip_layout = view.findViewById(R.id.open_vip_layout);
        invite_layout = view.findViewById(R.id.Rl_Invite);
        invite_layout.setOnClickListener(this);
        open_vip_layout.setOnClickListener(this);
        about_layout.setOnClickListener(this);
        clean_layout.setOnClickListener(this);
        customer_layout.setOnClickListener(this);
        evaluate_layout.setOnClickListener(this);
        feedback_layout.setOnClickListener(this);
        logout_layout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.Rl_About:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            case R.id.Rl_Clean:
                ToastUtils.showToast(getActivity(), "清除成功");
                break;
            case R.id.Rl_Customer:
                // Puts the fixed text on the system clipboard under the label "Label" and tells
                // the user the customer-service QQ number was copied.
                ClipboardManager cm = (ClipboardManager)view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                cm.setPrimaryClip(ClipData.newPlainText("Label", "1234567890"));
                ToastUtils.showToast(getActivity(), "已成功复制客服QQ号到剪贴板！");
                break;
            case R.id.Rl_Evaluate:
                ToastUtils.showToast(getActivity(), "感谢您的支持！");
                break;
            case R.id.Rl_feedback:
                startActivity(new Intent(getActivity(), FeedBackActivity.class));
                break;
            case R.id.Rl_Logout:
                // Logging out only sets the stored "isLogin" flag to "0", then opens the login
                // screen and finishes the host activity, so going back does not return here.
                SharedPreferencesUtil.putString(getActivity(), "isLogin", "0");
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
                break;
            case R.id.Rl_Invite:
                startActivity(new Intent(getActivity(), InviteCodeActivity.class));
                break;
            case R.id.open_vip_layout:
                startActivity(new Intent(getActivity(), VipCenterActivity.class));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        httpManager.getUserInfo(getActivity());
        // The callback ignores both the response and the success flag; it only triggers a redraw
        // from shared preferences through mHandler.
        httpManager.setCallBack(new HttpRequestCallBack() {
            @Override
            public void callBack(String response, boolean success) {
                mHandler.sendEmptyMessage(0);
            }
        });
    }

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // The text-view updates happen here, on the Handler's looper, rather than in
                    // the HTTP callback.
                    initViewData();
                    break;
            }
            return false;
        }
    });

    private void initViewData(){
        nickname.setText(SharedPreferencesUtil.getString(getActivity(), "userTelephone"));
        // Only the stored value "1" counts as VIP. Any other value shows the message that
        // membership has ended.
        if (SharedPreferencesUtil.getString(getActivity(), "vip").equals("1")) {
            vipInfo.setText("欢迎尊贵的VIP用户，继续享受VIP权益！");
        } else {
            vipInfo.setText("您的会员体验已结束，续费可继续享受权益");
        }
    }
}
