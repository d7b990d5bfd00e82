package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

import java.io.File;

/**
 * Stand-in for OkGo's FileCallback (com.lzy.okgo, not served by any registry): the saved file of
 * a download. The app's HttpManager downloads and saves it with OkHttp.
 */
public abstract class FileCallback {

    public abstract void onSuccess(Response<File> response);

    public void onError(Response<File> response) {
    }
}
