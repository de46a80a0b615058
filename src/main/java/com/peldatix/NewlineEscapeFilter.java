/*
 * A fastjson value filter that removes one level of escaping from string values and returns other
 * values unchanged; the shared INSTANCE serves every caller.
 */
package com.peldatix;

import com.alibaba.fastjson.serializer.ValueFilter;
import com.draronex.diagnostic.common.ConditionHolder;

public final class NewlineEscapeFilter implements ValueFilter {

    public static final NewlineEscapeFilter INSTANCE = new NewlineEscapeFilter();

    @Override
    public final Object process(Object object, String name, Object value) {
        ConditionHolder lock = JavascriptEventBridge.downloadSyncObject;
        if (value instanceof String) {
            String text = value.toString();
            // Each check turns a doubled backslash before n, r or t into a single one, so the five
            // characters a\\nb become the four characters a\nb, not a real newline.
            if (text.contains("\\\\n")) {
                text = text.replace("\\\\n", "\\n");
            }
            if (text.contains("\\\\r")) {
                text = text.replace("\\\\r", "\\r");
            }
            value = text.contains("\\\\t") ? text.replace("\\\\t", "\\t") : text;
        }
        return value;
    }
}
