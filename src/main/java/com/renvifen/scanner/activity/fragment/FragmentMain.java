/*
 * Lists the signed-in user's scan records fetched from the server, filters them by a typed
 * keyword, and deletes a record after a long press and confirmation. onResume fetches records over
 * HTTP, and the callback posts the raw response to mHandler, which rebuilds two lists.
 * completeList keeps every fetched record, while dataList is the list the adapter displays and is
 * refilled in place from completeList whenever the search text changes. A long press posts message
 * 6 with the row position, which opens a confirm dialog. Confirming sends a delete request, whose
 * reply (message 11) removes that row from both lists.
 */
package com.renvifen.scanner.activity.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.adapter.FgMainAdapter;
import com.renvifen.scanner.activity.adapter.inte.FgMainCallBack;
import com.renvifen.scanner.http.HttpManager;
import com.renvifen.scanner.http.javabean.UserRecordJavaBean;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.renvifen.scanner.utils.ToastUtils;
import com.renvifen.scanner.view.dialog.LoadingDialog;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class FragmentMain extends Fragment implements View.OnClickListener, TextWatcher {

    private View view;
    private EditText search_Et;
    private ImageView bgImg, orderImg, chooseImg;
    private TextView bgTv;
    private LoadingDialog mLoadingDialog;
    private RecyclerView recyclerView;
    /**
     * The adapter was given this exact list instance, so it must be changed in place with clear
     * and addAll; assigning a new list would leave the adapter showing the old one.
     */
    private List<Map<String, String>> dataList = new ArrayList<>();
    private List<Map<String, String>> dList = new ArrayList<>();
    /**
     * Unfiltered copy of the last successful fetch, used to restore dataList when the search text
     * changes or is cleared.
     */
    private List<Map<String, String>> completeList = new ArrayList<>();
    private FgMainAdapter adapter;
    private AlertDialog dialog;
    private LinearLayout layout;
    /**
     * Index into dataList (as currently filtered) of the row awaiting deletion; it is set by
     * message 6 and read when the delete reply arrives.
     */
    private int recordPosition = -1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On a repeat call the view built earlier is reused, so the list and its state survive. It
        // must first be detached from any old parent, because a View with a parent cannot be added
        // to another container.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_main, container, false);
            initView();
            mLoadingDialog = new LoadingDialog(getActivity(),"加载中...");
        }
        return view;
    }

    private void initView() {
        search_Et = view.findViewById(R.id.fg_main_search);
        search_Et.addTextChangedListener(this);
        bgImg = view.findViewById(R.id.fg_main_img);
        bgTv = view.findViewById(R.id.fg_main_tv);
        orderImg = view.findViewById(R.id.fg_main_order);
        chooseImg = view.findViewById(R.id.fg_main_choose);
        orderImg.setOnClickListener(this);
        chooseImg.setOnClickListener(this);

        layout = view.findViewById(R.id.main_delete_layout);
        layout.setVisibility(View.GONE);

        recyclerView = view.findViewById(R.id.main_fragment_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FgMainAdapter(getActivity(), dataList);
        recyclerView.setAdapter(adapter);
        // Long presses are not handled here directly; the adapter position travels in arg1 of
        // message 6 to mHandler.
        adapter.setCallBack(new FgMainCallBack() {
            @Override
            public void onLongCallback(int position) {
                Message m = Message.obtain();
                m.arg1 = position;
                m.what = 6;
                mHandler.sendMessage(m);
            }
        });
    }

    /**
     * 文字类型判断
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // The trimmed text decides the mode: whitespace-only input counts as empty and restores
        // the full list.
        String info = "" + search_Et.getText().toString().trim();
        if (!info.equals("")) {
            dList = new ArrayList<>();
            dList.clear();
            // dataList is reset from completeList on every change, so each keyword filters the
            // full set rather than the previous result.
            dataList.clear();
            dataList.addAll(completeList);
            for (int i = 0; i < dataList.size(); i++) {
                // Rows match by category word, not by their content: type "0" matches text
                // containing 文 or 字, "1" matches PDF, 制作, p or P, and "2" matches 表 or 格. Typing
                // 表格 keeps only type "2" rows, and any other type value never matches.
                switch (dataList.get(i).get("type")) {
                    case "0":
                        //识字文件
                        if (info.contains("文") || info.contains("字")) {
                            dList.add(dataList.get(i));
                        }
                        break;
                    case "1":
                        //pdf文件
                        if (info.contains("PDF") || info.contains("制作") || info.contains("p") || info.contains("P")) {
                            dList.add(dataList.get(i));
                        }
                        break;
                    case "2":
                        //excel文件
                        if (info.contains("表") || info.contains("格")) {
                            dList.add(dataList.get(i));
                        }
                        break;
                }
            }
            dataList.clear();
            dataList.addAll(dList);
            adapter.notifyDataSetChanged();
        } else {
            dataList.clear();
            dataList.addAll(completeList);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the empty-state image and text when there are no rows, then fetches again on every
        // resume.
        if (dataList.size() > 0) {
            bgImg.setVisibility(View.GONE);
            bgTv.setVisibility(View.GONE);
        } else {
            bgImg.setVisibility(View.VISIBLE);
            bgTv.setVisibility(View.VISIBLE);
        }
        httpGetRecord();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fg_main_choose:
                if (layout.getVisibility() == View.VISIBLE) {
                    layout.setVisibility(View.GONE);
                } else {
                    layout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    private void httpGetRecord() {
        mLoadingDialog.show();
        Map<String, String> params = new ArrayMap<>();
        params.put("appid", "9");
        params.put("channelid", "23");
        // Falls back to "-1" when no user id has been stored.
        params.put("userid", SharedPreferencesUtil.getString(getActivity(), "user_id", "-1"));
        HttpManager.getInstance().HttpRequest(getActivity(), "http://scanner-api.example/fuzhu_web/smyaContent/getSmyaContentApi.action", params, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("--Record onErr", e.toString());
                mLoadingDialog.close();
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("--Record onSu", response);
                mLoadingDialog.close();
                // The raw JSON is passed as message 10 so that parsing and list updates run in
                // mHandler.
                Message m = Message.obtain();
                m.obj = response;
                m.what = 10;
                mHandler.sendMessage(m);
            }
        });
    }

    private void httpDeleteRecord(String id) {
        mLoadingDialog.show();
        Map<String, String> params = new ArrayMap<>();
        params.put("appid", "9");
        params.put("channelid", "23");
        params.put("id", id);
        HttpManager.getInstance().HttpRequest(getActivity(), "http://scanner-api.example/fuzhu_web/smyaContent/deleteSmyaContent.action", params, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("--deRecord onErr", e.toString());
                mLoadingDialog.close();
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("--deRecord onSu", response);
                Message m = Message.obtain();
                m.obj = response;
                m.what = 11;
                mHandler.sendMessage(m);
            }
        });
    }

    /**
     * Created with no explicit Looper, so it delivers on the looper of the thread that constructs
     * the fragment.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 10:
                    String s = String.valueOf(message.obj);
                    UserRecordJavaBean bean = new Gson().fromJson(s, UserRecordJavaBean.class);
                    // The list is rebuilt only when the reply parses, reports code 1 and has a
                    // data array. Otherwise the displayed rows are left unchanged.
                    if (bean != null && bean.getCode() == 1) {
                        if (bean.getDatas() != null) {
                            dataList.clear();
                            for (int i = 0; i < bean.getDatas().size(); i++) {
                                Map<String, String> map = new HashMap<>();
                                // Each value is concatenated with "", so a null field is stored as
                                // the text "null". time holds epoch milliseconds, and page is
                                // stored one higher than the server value (0 becomes "1").
                                map.put("time",
                                        "" + bean.getDatas().get(i).getStartTime().getTime());
                                map.put("image_url",
                                        "" + bean.getDatas().get(i).getImgOldAddress());
                                map.put("url", "" + bean.getDatas().get(i).getImgAddress());
                                map.put("type", "" + bean.getDatas().get(i).getImgType());
                                map.put("page", "" + (bean.getDatas().get(i).getPage() + 1));
                                map.put("content",
                                        "" + bean.getDatas().get(i).getImgContent());
                                map.put("id", "" + bean.getDatas().get(i).getId());
                                dataList.add(map);
                            }
                            // A fresh fetch replaces dataList with the full set even if search
                            // text is present, so the filter is not reapplied until the text
                            // changes.
                            completeList.clear();
                            completeList.addAll(dataList);
                            adapter.notifyDataSetChanged();
                            if (dataList.size() > 0) {
                                bgImg.setVisibility(View.GONE);
                                bgTv.setVisibility(View.GONE);
                            } else {
                                bgImg.setVisibility(View.VISIBLE);
                                bgTv.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                case 6:
                    recordPosition = message.arg1;
                    // The position refers to the filtered dataList, so the record id is taken from
                    // that list.
                    showDeleteDialog(dataList.get(message.arg1).get("id"));
                    break;
                case 11:
                    mLoadingDialog.close();
                    UserRecordJavaBean answer = new Gson().fromJson(String.valueOf(message.obj), UserRecordJavaBean.class);
                    // If the server did not confirm deletion, the record is kept and the user is
                    // asked to retry.
                    if (answer == null || answer.getCode() != 1) {//服务器未删除，记录保留
                        ToastUtils.showToast(getActivity(), "删除失败，请重试");
                        break;
                    }
                    // remove(int) returns the removed map, and completeList then drops the first
                    // map equal to it in content, which keeps both lists in step.
                    completeList.remove(dataList.remove(recordPosition));
                    adapter.notifyDataSetChanged();
                    if (dataList.size() > 0) {
                        bgImg.setVisibility(View.GONE);
                        bgTv.setVisibility(View.GONE);
                    } else {
                        bgImg.setVisibility(View.VISIBLE);
                        bgTv.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * The dialog is stored in the field so that the button listeners can dismiss it.
     */
    public void showDeleteDialog(String id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete, null);
        builder.setView(view);
        dialog = builder.create();
        Window window = dialog.getWindow();
        // A transparent window background lets the custom dialog layout supply its own visible
        // shape.
        window.setBackgroundDrawableResource(android.R.color.transparent);

        Button cancelBtn = view.findViewById(R.id.dialog_delete_btn_cancel);
        Button enterBtn = view.findViewById(R.id.dialog_delete_btn_enter);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete runs asynchronously, so the dialog closes at once and the list
                // changes only when message 11 arrives.
                httpDeleteRecord(id);
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
