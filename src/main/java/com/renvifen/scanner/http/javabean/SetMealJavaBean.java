/*
 * Gson target for the VIP plan list. Fields are filled by name from the JSON, so renaming one
 * leaves it null or zero without any error.
 */
package com.renvifen.scanner.http.javabean;

import java.util.List;

/**
 * Answer of setmeal/getAppSetmeal: the VIP plans with their real and reference prices.
 */
public class SetMealJavaBean {

    private int code;
    private List<DataBean> data;

    public int getCode() {
        return code;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String setmealName;
        private String setmealDescribe;
        /**
         * Both prices stay strings as sent, so callers must parse them before doing any
         * arithmetic.
         */
        private String sjPrice;
        private String ckPrice;

        public String getSetmealName() {
            return setmealName;
        }

        public String getSetmealDescribe() {
            return setmealDescribe;
        }

        public String getSjPrice() {
            return sjPrice;
        }

        public String getCkPrice() {
            return ckPrice;
        }
    }
}
