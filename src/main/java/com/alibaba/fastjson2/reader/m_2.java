/*
 * Four shared instances b to e, kinds 0 to 3, make apply() run a string helper, a list helper, a
 * read-only list view or a stack-frame class-name lookup.
 */
package com.alibaba.fastjson2.reader;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class m_2 implements Function {
    static {
        b = new m_2(0);
c = new m_2(1);
d = new m_2(2);
// e's kind 3 has no case, so it reaches the getClassName call after the switch.
e = new m_2(3);


    }

    // selects which target apply() forwards to
    public final int a;

    public m_2(int kind) {
        this.a = kind;
    }

        public static final m_2 b;
    public static final m_2 c;
    public static final m_2 d;
    public static final m_2 e;

    @Override
    public final Object apply(Object value) {
    switch(this.a) {
            case 0: {
  return ObjectReaderBaseModule.h((String)value);

            }
    case 1: {
  return ObjectReaderImplList.j(value);

            }
    case 2: {
  return Collections.unmodifiableList((List)value);

            }
    }

    return ((StackTraceElement)value).getClassName();
}
}
