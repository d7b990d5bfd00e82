package com.renvifen.scanner.http.javabean;

/**
 * Answer of the H5 pay request: data is the pay page's URL.
 */
public class H5PayJavaBean {

    private String data;

    public String getData() {
        return data;
    }
}
