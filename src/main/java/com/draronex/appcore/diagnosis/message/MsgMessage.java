/*
 * Base message carrying a title, text, flag and index. getBodyStr writes these four as a JSON
 * object, escaping the strings with fastjson.
 */
package com.draronex.appcore.diagnosis.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Locale;

public class MsgMessage implements Serializable {
    public String title;
    public String text;
    public int flag;
    public int index;

    /**
     * Excluded from fastjson so that serializing the object does not add a bodyStr property. title
     * and text go through JSON.toJSONString, so a null becomes an unquoted null and other strings
     * are quoted and escaped.
     */
    @JSONField(serialize = false, deserialize = false)
    public String getBodyStr() {
        return String.format(Locale.ENGLISH
                , "{\"title\":%s,\"text\":%s,\"flag\":%d,\"index\":%d}"
                , JSON.toJSONString(this.title)
                , JSON.toJSONString(this.text)
                , this.flag
                , this.index);
    }
}
