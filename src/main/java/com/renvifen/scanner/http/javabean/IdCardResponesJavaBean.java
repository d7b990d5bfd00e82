/*
 * Holds a parsed JSON reply as plain getter/setter objects: a top-level numeric code and result
 * string, plus a list of entries. Each entry pairs a diz string with a nested record of ten string
 * fields such as Name, Sex, Birth, Address and IdNum. Nothing here parses or checks values; a JSON
 * library fills the fields by name, and callers read them back through the getters.
 */
package com.renvifen.scanner.http.javabean;

import java.util.List;

public class IdCardResponesJavaBean {

    private int code;
    private String result;
    /**
     * Stays null when the reply has no datas key, so callers must check it before iterating; an
     * empty JSON array gives an empty list instead.
     */
    private List<DatasBean> datas;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public List<DatasBean> getDatas() {
        return datas;
    }

    public void setDatas(List<DatasBean> datas) {
        this.datas = datas;
    }

    /**
     * One element of datas. It is a static nested class so it can be built without an outer
     * instance, which reflective JSON binding needs.
     */
    public static class DatasBean {

        private DataBean data;
        private String diz;

        public String getDiz() {
            return diz;
        }

        public void setDiz(String diz) {
            this.diz = diz;
        }

        public DataBean getData() {
            return data;
        }

        public void setData(DataBean data) {
            this.data = data;
        }

        /**
         * Field names start with a capital letter, and under name-based binding they must match
         * the JSON keys exactly, so renaming Name to name would leave it null after parsing. Every
         * value, including Birth and ValidDate, is kept as a raw string with no format check.
         */
        public static class DataBean {

            private String Nation;
            private String AdvancedInfo;
            private String Address;
            private String ValidDate;
            private String RequestId;
            private String Authority;
            private String Sex;
            private String IdNum;
            private String Birth;
            private String Name;

            public String getNation() {
                return Nation;
            }

            public void setNation(String Nation) {
                this.Nation = Nation;
            }

            public String getAdvancedInfo() {
                return AdvancedInfo;
            }

            public void setAdvancedInfo(String AdvancedInfo) {
                this.AdvancedInfo = AdvancedInfo;
            }

            public String getAddress() {
                return Address;
            }

            public void setAddress(String Address) {
                this.Address = Address;
            }

            public String getValidDate() {
                return ValidDate;
            }

            public void setValidDate(String ValidDate) {
                this.ValidDate = ValidDate;
            }

            public String getRequestId() {
                return RequestId;
            }

            public void setRequestId(String RequestId) {
                this.RequestId = RequestId;
            }

            public String getAuthority() {
                return Authority;
            }

            public void setAuthority(String Authority) {
                this.Authority = Authority;
            }

            public String getSex() {
                return Sex;
            }

            public void setSex(String Sex) {
                this.Sex = Sex;
            }

            public String getIdNum() {
                return IdNum;
            }

            public void setIdNum(String IdNum) {
                this.IdNum = IdNum;
            }

            public String getBirth() {
                return Birth;
            }

            public void setBirth(String Birth) {
                this.Birth = Birth;
            }

            public String getName() {
                return Name;
            }

            public void setName(String Name) {
                this.Name = Name;
            }

            /**
             * The explicit no-argument constructor lets reflective binding create the object
             * before it fills the fields.
             */
            public DataBean() {
            }
        }
    }
}
