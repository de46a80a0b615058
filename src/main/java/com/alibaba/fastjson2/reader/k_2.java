/*
 * Three shared Function instances b, c and d, with kinds 0 to 2, route apply() to a string helper,
 * a list helper or a read-only collection view.
 */
package com.alibaba.fastjson2.reader;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Function;

public final class k_2 implements Function {
    static {
        b = new k_2(0);
c = new k_2(1);
// d's kind 2 has no case and uses the final unmodifiableCollection branch.
d = new k_2(2);


    }

    // selects which target apply() forwards to
    public final int a;

    public k_2(int kind) {
        this.a = kind;
    }

        public static final k_2 b;
    public static final k_2 c;
    public static final k_2 d;

    @Override
    public final Object apply(Object value) {
    switch(this.a) {
            case 0: {
  return ObjectReaderBaseModule.a((String)value);

            }
    case 1: {
  return ObjectReaderImplList.c(value);

            }
    }

    return Collections.unmodifiableCollection((Collection)value);
}
}
