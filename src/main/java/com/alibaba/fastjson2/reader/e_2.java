/*
 * Selects one of six conversions by the kind held in each shared instance b to g; apply() switches
 * on that kind and casts the argument to whatever its target takes.
 */
package com.alibaba.fastjson2.reader;

import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.schema.JSONSchema;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.function.Function;

public final class e_2 implements Function {
    static {
        b = new e_2(0);
c = new e_2(1);
d = new e_2(2);
e = new e_2(3);
f = new e_2(4);
// Kind 5 has no case, so g falls through to returning the class that declares a Field.
g = new e_2(5);


    }

    // selects which target apply() forwards to
    public final int a;

    public e_2(int kind) {
        this.a = kind;
    }

        public static final e_2 b;
    public static final e_2 c;
    public static final e_2 d;
    public static final e_2 e;
    public static final e_2 f;
    public static final e_2 g;

    @Override
    public final Object apply(Object value) {
    switch(this.a) {
            case 0: {
  return ObjectReaderBaseModule.f(value);

            }
    case 1: {
  return ObjectReaderImplList.l(value);

            }
    case 2: {
  // Throws NullPointerException on a null set, since the view needs a backing set.
  return Collections.unmodifiableSortedSet((SortedSet)value);

            }
    case 3: {
  return ObjectReaderImplListStr.b((Collection)value);

            }
    case 4: {
  return JSONSchema.of((JSONObject)value);

            }
    }

    return ((Field)value).getDeclaringClass();
}
}
