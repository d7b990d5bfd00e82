package com.renvifen.scanner.http.javabean;

/**
 * Answer of the SMS code request: templateParam is the code that was sent.
 */
public class GetVCodeJavaBean {

    private int code;
    private String templateParam;

    public int getCode() {
        return code;
    }

    public String getTemplateParam() {
        return templateParam;
    }
}
