/*
 * Groups five conversions behind one Function type, picked by the kind stored in each of the
 * shared instances b to f, which are built once when the class loads.
 */
package com.alibaba.fastjson2.reader;

import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.schema.JSONSchema;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.function.Function;

public final class d_2 implements Function {
    static {
        // f gets kind 4, which matches no case and so reaches the final Method.getDeclaringClass
        // branch.
        b = new d_2(0);
c = new d_2(1);
d = new d_2(2);
e = new d_2(3);
f = new d_2(4);


    }

    // selects which target apply() forwards to
    public final int a;

    public d_2(int kind) {
        this.a = kind;
    }

        public static final d_2 b;
    public static final d_2 c;
    public static final d_2 d;
    public static final d_2 e;
    public static final d_2 f;

    @Override
    public final Object apply(Object value) {
    // Each case casts its argument to the type its target expects; an argument of another type
    // throws ClassCastException.
    switch(this.a) {
            case 0: {
  return ObjectReaderBaseModule.l((String)value);

            }
    case 1: {
  return Collections.unmodifiableCollection((Collection)value);

            }
    case 2: {
  return Collections.unmodifiableSortedSet((SortedSet)value);

            }
    case 3: {
  return JSONSchema.of((JSONObject)value);

            }
    }

    return ((Method)value).getDeclaringClass();
}
}
