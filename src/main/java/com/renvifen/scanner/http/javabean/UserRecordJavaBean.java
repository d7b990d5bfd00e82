/*
 * Holds the parsed JSON answer that lists a user's scan records: a status code, then one DatasBean
 * per record with its id, picture type, page, recognised text, two picture addresses and a start
 * time. The start time is a nested object holding a long. There are getters but no setters, so the
 * parser must write the fields directly, and a renamed field stops matching its JSON key.
 */
package com.renvifen.scanner.http.javabean;

import java.util.List;

/**
 * Answer of smyaContent/getSmyaContentApi: the user's scan records; page is the index of the last page.
 */
public class UserRecordJavaBean {

    /**
     * The server's status value for the whole list; each record's own data sits in datas.
     */
    private int code;
    private List<DatasBean> datas;

    public int getCode() {
        return code;
    }

    public List<DatasBean> getDatas() {
        return datas;
    }

    public static class DatasBean {
        private int id;
        private int imgType;
        private int page;
        private String imgContent;
        private String imgOldAddress;
        private String imgAddress;
        private StartTimeBean startTime;

        public int getId() {
            return id;
        }

        public int getImgType() {
            return imgType;
        }

        public int getPage() {
            return page;
        }

        public String getImgContent() {
            return imgContent;
        }

        public String getImgOldAddress() {
            return imgOldAddress;
        }

        public String getImgAddress() {
            return imgAddress;
        }

        public StartTimeBean getStartTime() {
            return startTime;
        }

        public static class StartTimeBean {
            /**
             * The start time comes from a nested object's time member rather than a plain number,
             * so the JSON must keep that shape.
             */
            private long time;

            public long getTime() {
                return time;
            }
        }
    }
}
