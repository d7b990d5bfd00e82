package com.renvifen.scanner.http.javabean;

/**
 * Answer of the version check: code "2" with the address and notes of a newer version.
 */
public class CheckVersionJavaBean {

    private String code;
    private String address;
    private String editionContent;

    public String getCode() {
        return code;
    }

    public String getAddress() {
        return address;
    }

    public String getEditionContent() {
        return editionContent;
    }
}
