package com.renvifen.scanner.http.javabean;

import java.util.List;

/**
 * Answer of a table upload: one entry a picture; code "1" with the Excel file's URL.
 */
public class ScanFormJavaBean {

    private int code;
    private List<DatasBean> datas;

    public int getCode() {
        return code;
    }

    public List<DatasBean> getDatas() {
        return datas;
    }

    public static class DatasBean {
        private String code;
        private String excelAddress;
        private String imgAddress;

        public String getCode() {
            return code;
        }

        public String getExcelAddress() {
            return excelAddress;
        }

        public String getImgAddress() {
            return imgAddress;
        }
    }
}
