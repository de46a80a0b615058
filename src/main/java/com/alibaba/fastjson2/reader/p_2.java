/*
 * Five shared Function instances b to f, kinds 0 to 4, route apply() to a string helper, a list
 * helper, a read-only set view, JSON schema creation or a stack frame's method name.
 */
package com.alibaba.fastjson2.reader;

import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.schema.JSONSchema;

import java.util.Collections;
import java.util.Set;
import java.util.function.Function;

public final class p_2 implements Function {
    static {
        b = new p_2(0);
c = new p_2(1);
d = new p_2(2);
e = new p_2(3);
// f's kind 4 has no case and takes the final getMethodName branch.
f = new p_2(4);


    }

    // selects which target apply() forwards to
    public final int a;

    public p_2(int kind) {
        this.a = kind;
    }

        public static final p_2 b;
    public static final p_2 c;
    public static final p_2 d;
    public static final p_2 e;
    public static final p_2 f;

    @Override
    public final Object apply(Object value) {
    switch(this.a) {
            case 0: {
  return ObjectReaderBaseModule.c((String)value);

            }
    case 1: {
  return ObjectReaderImplList.m(value);

            }
    case 2: {
  // Fails with NullPointerException on a null set.
  return Collections.unmodifiableSet((Set)value);

            }
    case 3: {
  return JSONSchema.of((JSONObject)value);

            }
    }

    return ((StackTraceElement)value).getMethodName();
}
}
