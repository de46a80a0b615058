/*
 * Routes apply() by kind to a module helper, a SimpleDateFormat built from a pattern string or a
 * read-only list view, one shared instance per kind.
 */
package com.alibaba.fastjson2.reader;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class l_2 implements Function {
    static {
        b = new l_2(0);
c = new l_2(1);
d = new l_2(2);


    }

    // selects which target apply() forwards to
    public final int a;

    public l_2(int kind) {
        this.a = kind;
    }

        public static final l_2 b;
    public static final l_2 c;
    public static final l_2 d;

    @Override
    public final Object apply(Object value) {
    switch(this.a) {
            case 0: {
  return ObjectReaderBaseModule.b(value);

            }
    case 1: {
  // An invalid pattern throws IllegalArgumentException here, and a null one NullPointerException.
  return new SimpleDateFormat((String)value);

            }
    }

    return Collections.unmodifiableList((List)value);
}
}
