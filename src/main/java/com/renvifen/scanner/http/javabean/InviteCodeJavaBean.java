/*
 * Holds a JSON reply with a numeric code, a result string and a usertype value, exposing getters
 * for code and result.
 */
package com.renvifen.scanner.http.javabean;

import java.io.Serializable;

public class InviteCodeJavaBean implements Serializable {

    private int code;
    private String result;
    private int usertype;

    public int getCode() {
        return code;
    }

    public String getResult() {
        return result;
    }

}
