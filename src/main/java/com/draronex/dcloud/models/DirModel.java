/*
 * Models a two-level tree response: a code plus a list of Data entries. Each Data entry holds
 * brand_id, series_id and model_id, two name strings, a sort key and a list of Children. Children
 * repeat the same fields but type model_id as String where Data uses Object. Their own children
 * list is a wildcard, so levels below Children have no class of their own.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;
import java.util.List;

public class DirModel implements Serializable {

    private Integer code;
    /**
     * Null until setData is called or the response supplies it, so check it before iterating.
     */
    private List<Data> data;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public List<Data> getData() {
        return data;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    /**
     * Static nested, so it can be created without a DirModel instance, as a deserialiser needs.
     */
    public static class Data {

        private String brand_id;
        private String cname;
        private String ename;
        /**
         * Typed Object, so whatever JSON value arrives, whether string, number or null, is kept as
         * it is, and callers must cast or convert it.
         */
        private Object model_id;
        private String series_id;
        /**
         * Boxed Integer, so a missing sort value stays null, and sorting by it needs a null check.
         */
        private Integer sort;
        private List<Children> children;

        public String getBrand_id() {
            return brand_id;
        }

        public void setBrand_id(String brand_id) {
            this.brand_id = brand_id;
        }

        public String getCname() {
            return cname;
        }

        public void setCname(String cname) {
            this.cname = cname;
        }

        public String getEname() {
            return ename;
        }

        public void setEname(String ename) {
            this.ename = ename;
        }

        public Object getModel_id() {
            return model_id;
        }

        public void setModel_id(Object model_id) {
            this.model_id = model_id;
        }

        public String getSeries_id() {
            return series_id;
        }

        public void setSeries_id(String series_id) {
            this.series_id = series_id;
        }

        public Integer getSort() {
            return sort;
        }

        public void setSort(Integer sort) {
            this.sort = sort;
        }

        public List<Children> getChildren() {
            return children;
        }

        public void setChildren(List<Children> children) {
            this.children = children;
        }

        /**
         * Static nested inside Data, so it is referred to as DirModel.Data.Children.
         */
        public static class Children {

            private String brand_id;
            private String cname;
            private String ename;
            /**
             * Typed String here, whereas Data.model_id is Object, so code reading both levels must
             * handle two types.
             */
            private String model_id;
            private String series_id;
            private Integer sort;
            /**
             * Wildcard list: its elements come back as whatever the deserialiser builds.
             */
            private List<?> children;

            public String getBrand_id() {
                return brand_id;
            }

            public void setBrand_id(String brand_id) {
                this.brand_id = brand_id;
            }

            public String getCname() {
                return cname;
            }

            public void setCname(String cname) {
                this.cname = cname;
            }

            public String getEname() {
                return ename;
            }

            public void setEname(String ename) {
                this.ename = ename;
            }

            public String getModel_id() {
                return model_id;
            }

            public void setModel_id(String model_id) {
                this.model_id = model_id;
            }

            public String getSeries_id() {
                return series_id;
            }

            public void setSeries_id(String series_id) {
                this.series_id = series_id;
            }

            public Integer getSort() {
                return sort;
            }

            public void setSort(Integer sort) {
                this.sort = sort;
            }

            public List<?> getChildren() {
                return children;
            }

            public void setChildren(List<?> children) {
                this.children = children;
            }
        }
    }
}
