package com.renvifen.scanner.http;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.lzy.okgo.model.Response;
import com.renvifen.scanner.http.javabean.GetUserInfoJavaBean;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The app's network layer: form posts, multipart uploads and downloads with OkHttp. Every answer
 * reaches its callback on the main thread.
 */
public class HttpManager {
    private static HttpManager instance;
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HttpRequestCallBack callBack;

    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    /**
     * Sets the callback of getUserInfo; the one set when the answer arrives is called.
     */
    public void setCallBack(HttpRequestCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * POSTs params as a form to url; the body goes to onResponse, a failure, an HTTP error or a
     * body that is not a JSON object to onError.
     */
    public void HttpRequest(Context context, String url, Map<String, String> params, final StringCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        send(new Request.Builder().url(url).post(form.build()).build(), new TextAnswer() {
            @Override
            void onBody(String body) {
                callback.onResponse(body, 0);
            }

            @Override
            void onFailure(Call call, IOException e) {
                callback.onError(call, e, 0);
            }
        });
    }

    /**
     * Asks the backend whether ads are on (editiongg 1).
     */
    public void httpSelectAdPay(Context context, StringCallback callback) {
        HttpRequest(context, "http://api.example/fuzhu_web/appEdition/selectAdPay.action", appParams(), callback);
    }

    /**
     * Sends the app's version code; code "2" answers with the address of a newer version.
     */
    public void httpCheckVersion(Context context, StringCallback callback) {
        Map<String, String> params = appParams();
        try {
            params.put("edition", "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            params.put("edition", "0");
        }
        HttpRequest(context, "http://api.example/fuzhu_web/appEdition/checkEdition.action", params, callback);
    }

    /**
     * Asks for the stored user's account and keeps "vip", "userTelephone" and "userNumber"; with
     * no user in the answer, "vip" is kept as "0".
     */
    public void getUserInfo(final Context context) {
        Map<String, String> params = new ArrayMap<>();
        params.put("appid", "9");
        params.put("id", SharedPreferencesUtil.getString(context, "user_id", "-1"));
        HttpRequest(context, "http://api.example/fuzhu_web/appUser/getAppUserId.action", params, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                SharedPreferencesUtil.putString(context, "vip", "0");
                if (callBack != null) {
                    callBack.callBack("" + e.getMessage(), false);
                }
            }

            @Override
            public void onResponse(String response, int id) {
                GetUserInfoJavaBean bean = new Gson().fromJson(response, GetUserInfoJavaBean.class);
                boolean success = bean != null && bean.getCode() == 1 && bean.getUser() != null;
                SharedPreferencesUtil.putString(context, "vip", success ? "" + bean.getUser().getVip() : "0");
                if (success) {
                    SharedPreferencesUtil.putString(context, "userTelephone", bean.getUser().getUserTelephone());
                    SharedPreferencesUtil.putString(context, "userNumber", bean.getUser().getUserNumber());
                }
                if (callBack != null) {
                    callBack.callBack(response, success);
                }
            }
        });
    }

    /**
     * Downloads url into the app's folder on external storage, under the server's file name.
     */
    public void downloadFile(Context context, String url, int type, final com.lzy.okgo.callback.FileCallback callback) {
        final File dir = context.getExternalFilesDir(null);
        send(new Request.Builder().url(url).build(), new Answer<File>() {
            @Override
            File read(okhttp3.Response response) throws IOException {
                List<String> segments = response.request().url().pathSegments();
                File file = new File(dir, segments.get(segments.size() - 1));
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                return file;
            }

            @Override
            void onBody(File file) {
                callback.onSuccess(new Response<File>(file));
            }

            @Override
            void onFailure(Call call, IOException e) {
                callback.onError(new Response<File>(null));
            }
        });
    }

    /**
     * Uploads all files in one multipart request, each as "upload_file", with the user's ids and
     * imgType (0 text, 1 PDF, 2 table).
     */
    public void HttpOkGoFiles(Context context, String url, int imgType, File[] files, final com.lzy.okgo.callback.StringCallback callback) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (File file : files) {
            body.addFormDataPart("upload_file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
        }
        body.addFormDataPart("appid", "9")
                .addFormDataPart("userid", SharedPreferencesUtil.getString(context, "user_id", "-1"))
                .addFormDataPart("channelid", "23")
                .addFormDataPart("imgType", "" + imgType);
        send(new Request.Builder().url(url).post(body.build()).build(), new TextAnswer() {
            @Override
            void onBody(String text) {
                callback.onSuccess(new Response<String>(text));
            }

            @Override
            void onFailure(Call call, IOException e) {
                callback.onError(new Response<String>(null));
            }
        });
    }

    private Map<String, String> appParams() {
        Map<String, String> params = new ArrayMap<>();
        params.put("appid", "9");
        params.put("channelid", "23");
        return params;
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** What a request answers: its body, read off the main thread, or a failure; both handled on the main thread. */
    private abstract static class Answer<T> {
        abstract T read(okhttp3.Response response) throws IOException;

        abstract void onBody(T body);

        abstract void onFailure(Call call, IOException e);
    }

    /** An answer whose body is text: a JSON object, as every answer of the backend is. */
    private abstract static class TextAnswer extends Answer<String> {
        @Override
        String read(okhttp3.Response response) throws IOException {
            String body = response.body().string();
            try {
                if (JsonParser.parseString(body).isJsonObject()) {
                    return body;
                }
            } catch (JsonParseException e) {
                // not JSON at all, such as an error page
            }
            throw new IOException("Not a JSON object: " + body);
        }
    }

    /** Runs the request; an HTTP error status or a body that cannot be read is a failure too. */
    private <T> void send(Request request, final Answer<T> answer) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        answer.onFailure(call, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try (okhttp3.Response answered = response) {
                    if (!answered.isSuccessful()) {
                        throw new IOException("HTTP " + answered.code());
                    }
                    final T body = answer.read(answered);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            answer.onBody(body);
                        }
                    });
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }
}
