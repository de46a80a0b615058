package json;

import com.alibaba.fastjson.JSON;

/**
 * JSON text of a model object, by fastjson.
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    public static String toJson(Object value) {
        return JSON.toJSONString(value);
    }
}
