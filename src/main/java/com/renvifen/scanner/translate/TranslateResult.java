package com.renvifen.scanner.translate;

import java.util.List;

/**
 * Answer of the translation API: one entry a line of the text.
 */
public class TranslateResult {

    private List<TransResultBean> trans_result;

    public List<TransResultBean> getTrans_result() {
        return trans_result;
    }

    public static class TransResultBean {
        private String dst;

        public String getDst() {
            return dst;
        }
    }
}
