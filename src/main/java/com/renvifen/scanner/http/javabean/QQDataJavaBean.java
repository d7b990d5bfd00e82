package com.renvifen.scanner.http.javabean;

/**
 * The QQ profile that the QQ sign-in returns.
 */
public class QQDataJavaBean {

    private String nickname;

    public String getNickname() {
        return nickname;
    }
}
