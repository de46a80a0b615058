/*
 * Lenient readers for org.json values. Each method catches the errors it meets, prints the stack
 * trace and returns a fallback (null, "", 0 or an empty array), so callers check the result
 * instead of catching exceptions. One shared instance is reached through the nested holder class.
 */
package com.peldatix;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonHelper {

    /**
     * INSTANCE is created when the holder class is first used, and class initialisation runs that
     * only once.
     */
    public static final class JsonHelperHolder {
        public static final JsonHelper INSTANCE = new JsonHelper();
    }

    //获取JSONArray中的第一项，如果不存在则返回null
    public final JSONObject getFirstObject(JSONArray array)  {
        try{
            // isNull(0) is true for an empty array, so [] gives null. A first element that is not
            // an object makes getJSONObject throw, which is caught and also gives null.
            if(array != null && !array.isNull(0) && array.length() > 0){
                return array.getJSONObject(0);
            }
        }catch(Exception ignore){
            ignore.printStackTrace();
        }
        return null;
    }

    public final JSONObject getFirstObjectSafe(JSONArray array) {
        try{
            return getFirstObject(array);
        }catch(Exception ignore){
            ignore.printStackTrace();
        }
        return null;
    }

    public final String getStringAt(JSONArray array, int index) {
        try {
            // An index out of range, a negative one included, makes isNull true, so the method
            // returns "" without throwing.
            if (array != null && !array.isNull(index) && index < array.length()) {
                return array.getString(index);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    //解析json数组中的int整数集合
    public final int[] getIntArray(JSONObject json, String key){
        try{
            JSONArray array = json.getJSONArray(key);
            int[] collects = new int[array.length()];
            for(int index = 0, length = collects.length; index < length; index++){
                collects[index] = array.getInt(index);
            }
            return collects;
        }catch(Exception e){
            e.printStackTrace();
        }
        return new int[0];
    }

    //解析paramas参数，并将其转换为字符串数组
    public final String[] getParamsArray(JSONObject json) {
        try{
            JSONArray params = json.getJSONArray("params");
            String[] data = new String[params.length()];
            for(int index = 0, length = data.length; index < length; index++){
                data[index] = params.getString(index);
            }
            return data;
        }catch(Exception ignore){
            ignore.printStackTrace();
        }
        return new String[0];
    }

    public final int getIntOrZero(JSONObject json, String key) {
        // 如果json为空，返回0
        try{
            return json.getInt(key);
        }catch(Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    public final String getStringField(JSONObject json, String key) {
        if(json == null)return "";
        if(TextUtils.isEmpty(key))return "";
        try {
            if (!json.isNull(key)) {
                return json.getString(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The raw text is parsed on every call. Null or malformed text, a missing key and a JSON null
     * all give "".
     */
    public final String parseStringField(String rawJson, String key) {
        if(TextUtils.isEmpty(key))return "";
        try {
            JSONObject json;
            json = new JSONObject(rawJson);
            if (!json.isNull(key)) {
                return json.optString(key);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return "";
    }
}
