/*
 * Holds a file list response made of a numeric code, a message and BinsInfo entries describing
 * each file. Fastjson fills BinsInfo through its setters and uses @JSONField to read the
 * capitalized Encry, Address and Type keys. Two derived getters turn the Type and Address strings
 * into ints, returning -1 when the text is absent or unparsable, and they are marked
 * serialize=false so they add no keys when a BinsInfo is written back to JSON.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;

public class VCIVersionResult implements Serializable {

    // 返回码
    public int code;
    //文件信息列表
    public List<BinsInfo> data;
    //返回信息
    public String msg;

    public static class BinsInfo {
        /**
         * A string here, unlike the int code of the enclosing response.
         */
        private String code;

        //文件的MD5
        private String md5;

        //文件大小
        private int size;

        //时间戳
        private String time;

        //文件地址
        private String url;

        //文件版本号
        private String ver;

        //加密标识
        @JSONField(name = "Encry")
        private boolean encry;

        //文件起始地址
        @JSONField(name = "Address")
        private String address;

        //文件类型
        @JSONField(name = "Type")
        private String type;

        public String getCode() {
            return code;
        }

        public String getMd5() {
            return md5;
        }

        /**
         * Size is a primitive int, so a missing key reads as 0.
         */
        public int getSize() {
            return size;
        }

        public String getTime() {
            return time;
        }

        public String getUrl() {
            return url;
        }

        public String getVer() {
            return ver;
        }

        public boolean isEncry() {
            return encry;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setEncry(boolean encry) {
            this.encry = encry;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setVer(String ver) {
            this.ver = ver;
        }

        /**
         * 解析文件类型，无效时返回 -1
         */
        @JSONField(serialize = false)
        public int getVCIType() {
            // An empty or null type returns -1 before any parsing.
            if (TextUtils.isEmpty(type)) {
                return -1;
            }

            try {
                // Integer.decode accepts decimal, 0x or # hex and leading-zero octal: 16 and 0x10
                // both give 16, while 010 gives 8.
                return Integer.decode(type);
            } catch (NumberFormatException e) {
                // Any unparsable text also returns -1, so a Type of -1 cannot be told apart from a
                // bad one.
                return -1;
            }
        }

        @JSONField(serialize = false)
        public int getVCIStartAddress() {
            if (TextUtils.isEmpty(address)) {
                return -1;
            }

            try {
                // Parsed the same way as the type. An address such as 0x80000000 exceeds the int
                // range, so decode throws and the method returns -1.
                return Integer.decode(address);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("VCIVersionResult{");
            sb.append("code='").append(this.code).append('\'');
            sb.append(", md5='").append(this.md5).append('\'');
            sb.append(", size=").append(this.size);
            sb.append(", time='").append(this.time).append('\'');
            sb.append(", url='").append(this.url).append('\'');
            sb.append(", ver='").append(this.ver).append('\'');
            sb.append(", address='").append(this.address).append('\'');
            // encry is quoted in the output although it is a boolean, while size is not.
            sb.append(", encry='").append(this.encry).append('\'');
            sb.append(", type='").append(this.type).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

}
