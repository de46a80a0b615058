/*
 * Describes an area-allowance call. RequestParams builds the request body either as a form string
 * or as a JSON string. The response is read into code, msg and an AllowInfo data object. AllowInfo
 * can also be parsed on its own from JSON with fastjson and printed back as JSON.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * 获取区域允许使用信息的结果对象
 */
public class AreaAllowInfoServiceResult implements Serializable {

    /**
     * 请求参数
     */
    public static class RequestParams {
        /**
         * 设备序列号
         */
        public String devid;

        /**
         * 经纬度
         */
        public String position;


        public String toFormString() {
            // Nulls become empty strings, so the output never holds the text null. Values are
            // joined as they are, so devid A1 with position 1,2 gives devid=A1&position=1,2.
            String devidSafe = devid == null ? "" : devid; //不能为null
            String positionSafe = position == null ? "" : position; //不能为null
            return "devid=" + devidSafe + "&position=" + positionSafe;
        }

        public String toJsonString() {
            String devidSafe = devid == null ? "" : devid; //不能为null
            String positionSafe = position == null ? "" : position; //不能为null
            return "{\"devid\":\"" + devidSafe + "\",\"position\":\"" + positionSafe + "\"}";
        }
    }

    /**
     * 请求的返回信息体
     */
    public static class AllowInfo {
        public String sno;
        public String serverNow;
        public boolean state;
        public int usableTimes = 0;

        /**
         * @param object 将json string转换成为AllowInfo对象; 失败则为null
         **/
        public static AllowInfo fromJson(String object) {
            try {
                // Empty or null input returns null. So does any parse error, which is printed and
                // then swallowed, so callers must check the result for null.
                if (TextUtils.isEmpty(object)) {
                    return null;
                } else {
                    return JSON.parseObject(object, AllowInfo.class);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @NonNull
        @Override
        public String toString() {
            return JSON.toJSONString(this);
        }
    }

    public int code;

    public String msg;

    /**
     * 数据体
     */
    public AllowInfo data;
}
