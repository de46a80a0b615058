/*
 * Chooses among five conversions by the kind in shared instances b to f: a module helper, a
 * read-only set view, a string-list helper, a JSON schema built from a JSONObject, and a method's
 * parameter types.
 */
package com.alibaba.fastjson2.reader;

import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.schema.JSONSchema;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Function;

public final class o_2 implements Function {
    static {
        b = new o_2(0);
c = new o_2(1);
d = new o_2(2);
e = new o_2(3);
// Kind 4 has no case, so f returns the parameter types from the final line.
f = new o_2(4);


    }

    // selects which target apply() forwards to
    public final int a;

    public o_2(int kind) {
        this.a = kind;
    }

        public static final o_2 b;
    public static final o_2 c;
    public static final o_2 d;
    public static final o_2 e;
    public static final o_2 f;

    @Override
    public final Object apply(Object value) {
    switch(this.a) {
            case 0: {
  return ObjectReaderBaseModule.e(value);

            }
    case 1: {
  // A null set throws NullPointerException.
  return Collections.unmodifiableSet((Set)value);

            }
    case 2: {
  return ObjectReaderImplListStr.a((Collection)value);

            }
    case 3: {
  return JSONSchema.of((JSONObject)value);

            }
    }

    return ((Method)value).getParameterTypes();
}
}
