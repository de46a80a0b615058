/*
 * Dispatches apply() to one of six conversions by the kind stored in each of the shared instances
 * b to g, covering string parsing, list handling, a read-only sorted map view, a stack frame's
 * file name and a sort key for CdnStrategy values.
 */
package com.alibaba.fastjson2.reader;

import com.draronex.diagnostic.fwcom.servicedriver.download.CdnStrategy;
import com.draronex.diagnostic.fwcom.servicedriver.download.Strategy;

import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.function.Function;

public final class f_2 implements Function {
    static {
        b = new f_2(0);
c = new f_2(1);
d = new f_2(2);
e = new f_2(3);
f = new f_2(4);
// g holds kind 5, which no case matches, so it reaches the finishCountSortKey call at the end.
g = new f_2(5);


    }

    // selects which target apply() forwards to
    public final int a;

    public f_2(int kind) {
        this.a = kind;
    }

        public static final f_2 b;
    public static final f_2 c;
    public static final f_2 d;
    public static final f_2 e;
    public static final f_2 f;
    public static final f_2 g;

    @Override
    public final Object apply(Object value) {
    switch(this.a) {
            case 0: {
  return ObjectReaderBaseModule.d((String)value);

            }
    case 1: {
  return ObjectReaderImplList.a(value);

            }
    case 2: {
  return ObjectReaderImplList.i((List)value);

            }
    case 3: {
  return Collections.unmodifiableSortedMap((SortedMap)value);

            }
    case 4: {
  // May return null when the frame carries no file name information.
  return ((StackTraceElement)value).getFileName();

            }
    }

    return Strategy.finishCountSortKey((CdnStrategy)value);
}
}
