/*
 * VIN scan panel data whose getBodyStr renders the JSON body.
 */
package com.draronex.appcore.diagnosis.message;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Locale;

//扫描vin面板
public class VinDetailMessage implements Serializable {
    public String title;
    public String text;
    public int flag;//0不显示vin输入框
    public String vin;
    public String scanPath;//查询车辆路径
    /**
     * Hidden from fastjson, so no bodyStr key appears. toJSONString quotes title, text and
     * scanPath itself; vin is quoted by the template, and a null vin becomes empty.
     */
    @JSONField(serialize = false, deserialize = false)
    public String getBodyStr(){
        return String.format(Locale.ENGLISH,"{\"title\":%s,\"text\":%s,\"flag\":%d,\"vin\":\"%s\",\"scanPath\":%s}",JSON.toJSONString(title),JSON.toJSONString(text),flag,TextUtils.isEmpty(vin) ? "" : vin,JSON.toJSONString(scanPath));
    }
}
