/*
 * Four shared instances b to e send apply() to a module helper, a list helper, a Field's name or a
 * new File built from a path string, by kind 0 to 3.
 */
package com.alibaba.fastjson2.reader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.Function;

public final class n_2 implements Function {
    static {
        b = new n_2(0);
c = new n_2(1);
d = new n_2(2);
// Kind 3 reaches the final File constructor.
e = new n_2(3);


    }

    // selects which target apply() forwards to
    public final int a;

    public n_2(int kind) {
        this.a = kind;
    }

        public static final n_2 b;
    public static final n_2 c;
    public static final n_2 d;
    public static final n_2 e;

    @Override
    public final Object apply(Object value) {
    switch(this.a) {
            case 0: {
  return ObjectReaderBaseModule.n(value);

            }
    case 1: {
  return ObjectReaderImplList.g(value);

            }
    case 2: {
  return ((Field)value).getName();

            }
    }

    return new File((String)value);
}
}
