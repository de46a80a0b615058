/*
 * One Function type whose kind, fixed at construction, selects which single-argument conversion
 * apply() runs; the five shared instances b to f hold kinds 0 to 4.
 */
package com.alibaba.fastjson2.reader;

import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

public final class c_2 implements Function {
    static {
        // Kind 4 has no case, so f takes the final branch and returns the type arguments of a
        // ParameterizedType.
        b = new c_2(0);
c = new c_2(1);
d = new c_2(2);
e = new c_2(3);
f = new c_2(4);


    }

    // selects which target apply() forwards to
    public final int a;

    public c_2(int kind) {
        this.a = kind;
    }

        public static final c_2 b;
    public static final c_2 c;
    public static final c_2 d;
    public static final c_2 e;
    public static final c_2 f;

    @Override
    public final Object apply(Object value) {
    switch(this.a) {
            case 0: {
  return ObjectReaderBaseModule.j((String)value);

            }
    case 1: {
  return ObjectReaderImplList.h(value);

            }
    case 2: {
  return ObjectReaderImplList.e((Collection)value);

            }
    case 3: {
  // Returns a read-only view, so later changes to the backing map still show through.
  return Collections.unmodifiableMap((Map)value);

            }
    }

    return ((ParameterizedType)value).getActualTypeArguments();
}
}
