package com.renvifen.scanner.http.javabean;

import java.util.List;

/**
 * Answer of an ID card / PDF upload: the URL of the PDF.
 */
public class ScanIdCardJavaBean {

    private int code;
    private List<DatasBean> datas;

    public int getCode() {
        return code;
    }

    public List<DatasBean> getDatas() {
        return datas;
    }

    public static class DatasBean {
        private String pdfAddress;

        public String getPdfAddress() {
            return pdfAddress;
        }
    }
}
