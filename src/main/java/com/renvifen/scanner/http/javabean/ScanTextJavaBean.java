package com.renvifen.scanner.http.javabean;

import java.util.List;

/**
 * Answer of a text upload: one entry a picture, with its text and the Word file's URL.
 */
public class ScanTextJavaBean {

    private int code;
    private List<DatasBean> datas;

    public int getCode() {
        return code;
    }

    public List<DatasBean> getDatas() {
        return datas;
    }

    public static class DatasBean {
        private String data;
        private String wordAddress;
        private String imgAddress;

        public String getData() {
            return data;
        }

        public String getWordAddress() {
            return wordAddress;
        }

        public String getImgAddress() {
            return imgAddress;
        }
    }
}
