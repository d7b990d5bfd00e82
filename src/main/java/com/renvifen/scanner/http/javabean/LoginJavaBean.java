/*
 * Gson target for the sign-in answer: a result code plus the signed-in user's id and app id,
 * filled from JSON fields of the same names.
 */
package com.renvifen.scanner.http.javabean;

/**
 * Answer of the sign-in.
 */
public class LoginJavaBean {

    private int code;
    private UserBean user;

    public int getCode() {
        return code;
    }

    public UserBean getUser() {
        return user;
    }

    public static class UserBean {
        private int id;
        private int appid;

        public int getId() {
            return id;
        }

        public int getAppid() {
            return appid;
        }
    }
}
