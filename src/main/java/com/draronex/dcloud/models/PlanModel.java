/*
 * Holds a paged list response read from JSON by fastjson. The top level carries code, data and
 * msg, data is a Data page, and the page's row list is made of DataList entries. Fastjson fills
 * each level through the setters and the getters return the same references, with no checks or
 * defaults, so a key missing from the input leaves its field null. Only the Data page needs
 * @JSONField, because its JSON keys are capitalized while its Java fields are not; the top level
 * and the rows use their field names as keys.
 */
package com.draronex.dcloud.models;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

public class PlanModel implements Serializable {

    /**
     * Boxed, so an absent code reads back as null rather than 0, and unboxing it without a null
     * check throws NullPointerException.
     */
    private Integer code;
    private Data data;
    private String msg;

    public Integer getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Page wrapper nested under the top-level data key. It is static, so it can be created without
     * an enclosing PlanModel instance.
     */
    public static class Data {
        /**
         * The name attribute ties this field to the capitalized Data key inside the page object,
         * separate from the lowercase data key one level up.
         */
        @JSONField(name = "Data")
        private List<DataList> data;

        @JSONField(name = "PageIndex")
        private Integer pageIndex;

        @JSONField(name = "PageSize")
        private Integer pageSize;

        /**
         * Typed Object, so whatever JSON value arrives here (null, object, array or scalar) is
         * stored as the parser's own representation without conversion.
         */
        @JSONField(name = "SortFields")
        private Object sortFields;

        /**
         * Total is stored as the server sends it and is not computed from the size of the row
         * list.
         */
        @JSONField(name = "Total")
        private Integer total;

        /**
         * Returns null when the page object had no Data key.
         */
        public List<DataList> getData() {
            return data;
        }

        /**
         * Page index and size are reported back as received; this class neither computes nor
         * checks them.
         */
        public Integer getPageIndex() {
            return pageIndex;
        }

        public Integer getPageSize() {
            return pageSize;
        }

        public Object getSortFields() {
            return sortFields;
        }

        public Integer getTotal() {
            return total;
        }

        /**
         * Stores the list reference as given, so later changes to that list show through getData.
         */
        public void setData(List<DataList> data) {
            this.data = data;
        }

        public void setPageIndex(Integer pageIndex) {
            this.pageIndex = pageIndex;
        }

        public void setPageSize(Integer pageSize) {
            this.pageSize = pageSize;
        }

        public void setSortFields(Object sortFields) {
            this.sortFields = sortFields;
        }

        public void setTotal(Integer total) {
            this.total = total;
        }

        /**
         * One row of the page. Its Java names use the same snake_case spelling as the JSON keys,
         * so no annotations are needed to match them.
         */
        public static class DataList {
            /**
             * Numeric ids are boxed Integers, so a row missing one of them keeps null instead of
             * 0.
             */
            private Integer brand_id;
            private String brand_name;
            private String cdn;
            private String culture;
            /**
             * The disp, system and year fields are typed Object, so each keeps whatever JSON value
             * shape arrives without conversion, and callers must check the runtime type before
             * casting.
             */
            private Object disp_data;
            private Object disp_id;
            private Integer id;
            private String leibie;
            private String leixing;
            private String location;
            private Integer model_id;
            private String model_name;
            private String name;
            private Integer save_way;
            private Integer series_id;
            private String series_name;
            private Object system_id;
            private Object system_name;
            private String tag;
            private String url;
            private Object year_data;
            private Object year_id;

            public Integer getBrand_id() {
                return brand_id;
            }

            public String getBrand_name() {
                return brand_name;
            }

            public String getCdn() {
                return cdn;
            }

            public String getCulture() {
                return culture;
            }

            public Object getDisp_data() {
                return disp_data;
            }

            public Object getDisp_id() {
                return disp_id;
            }

            /**
             * Row id is read as given, and nothing here enforces uniqueness across rows.
             */
            public Integer getId() {
                return id;
            }

            public String getLeibie() {
                return leibie;
            }

            public String getLeixing() {
                return leixing;
            }

            public String getLocation() {
                return location;
            }

            public Integer getModel_id() {
                return model_id;
            }

            public String getModel_name() {
                return model_name;
            }

            public String getName() {
                return name;
            }

            public Integer getSave_way() {
                return save_way;
            }

            public Integer getSeries_id() {
                return series_id;
            }

            public String getSeries_name() {
                return series_name;
            }

            public Object getSystem_id() {
                return system_id;
            }

            public Object getSystem_name() {
                return system_name;
            }

            public String getTag() {
                return tag;
            }

            public String getUrl() {
                return url;
            }

            public Object getYear_data() {
                return year_data;
            }

            public Object getYear_id() {
                return year_id;
            }

            public void setBrand_id(Integer brand_id) {
                this.brand_id = brand_id;
            }

            public void setBrand_name(String brand_name) {
                this.brand_name = brand_name;
            }

            public void setCdn(String cdn) {
                this.cdn = cdn;
            }

            public void setCulture(String culture) {
                this.culture = culture;
            }

            public void setDisp_data(Object disp_data) {
                this.disp_data = disp_data;
            }

            public void setDisp_id(Object disp_id) {
                this.disp_id = disp_id;
            }

            public void setId(Integer id) {
                this.id = id;
            }

            public void setLeibie(String leibie) {
                this.leibie = leibie;
            }

            public void setLeixing(String leixing) {
                this.leixing = leixing;
            }

            public void setLocation(String location) {
                this.location = location;
            }

            public void setModel_id(Integer model_id) {
                this.model_id = model_id;
            }

            public void setModel_name(String model_name) {
                this.model_name = model_name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setSave_way(Integer save_way) {
                this.save_way = save_way;
            }

            public void setSeries_id(Integer series_id) {
                this.series_id = series_id;
            }

            public void setSeries_name(String series_name) {
                this.series_name = series_name;
            }

            public void setSystem_id(Object system_id) {
                this.system_id = system_id;
            }

            public void setSystem_name(Object system_name) {
                this.system_name = system_name;
            }

            public void setTag(String tag) {
                this.tag = tag;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public void setYear_data(Object year_data) {
                this.year_data = year_data;
            }

            public void setYear_id(Object year_id) {
                this.year_id = year_id;
            }
        }

    }
}
