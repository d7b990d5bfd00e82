/*
 * Gson target for the user-info answer. HttpManager.getUserInfo treats code 1 with a non-null user
 * as success and then stores vip, userTelephone and userNumber.
 */
package com.renvifen.scanner.http.javabean;

/**
 * Answer of appUser/getAppUserId: the user's VIP state and numbers.
 */
public class GetUserInfoJavaBean {

    private int code;
    private UserBean user;

    public int getCode() {
        return code;
    }

    public UserBean getUser() {
        return user;
    }

    public static class UserBean {
        /**
         * This is stored as a string under "vip". Any failed lookup stores "0" instead.
         */
        private int vip;
        private int vipUseNumber;
        private String userTelephone;
        private String userNumber;

        public int getVip() {
            return vip;
        }

        public int getVipUseNumber() {
            return vipUseNumber;
        }

        public String getUserTelephone() {
            return userTelephone;
        }

        public String getUserNumber() {
            return userNumber;
        }
    }
}
