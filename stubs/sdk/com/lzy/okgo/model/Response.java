package com.lzy.okgo.model;

/**
 * Stand-in for OkGo's Response (com.lzy.okgo, not served by any registry): the body of a
 * finished request, or null after an error.
 */
public class Response<T> {
    private final T body;

    public Response(T body) {
        this.body = body;
    }

    public T body() {
        return body;
    }
}
