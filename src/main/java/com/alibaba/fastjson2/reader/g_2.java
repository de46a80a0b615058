/*
 * Picks one of six conversions by the kind fixed in each shared instance b to g: string and
 * collection helpers, a type's owner, a locale country lookup and a strategy's priority.
 */
package com.alibaba.fastjson2.reader;

import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.fwcom.servicedriver.download.CdnStrategy;

import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.function.Function;

public final class g_2 implements Function {
    static {
        b = new g_2(0);
c = new g_2(1);
d = new g_2(2);
e = new g_2(3);
f = new g_2(4);
// Kind 5 matches no case; g therefore returns the priority of a CdnStrategy from the final line.
g = new g_2(5);


    }

    // selects which target apply() forwards to
    public final int a;

    public g_2(int kind) {
        this.a = kind;
    }

        public static final g_2 b;
    public static final g_2 c;
    public static final g_2 d;
    public static final g_2 e;
    public static final g_2 f;
    public static final g_2 g;

    @Override
    public final Object apply(Object value) {
    switch(this.a) {
            case 0: {
  return ObjectReaderBaseModule.g((String)value);

            }
    case 1: {
  return ObjectReaderImplList.f(value);

            }
    case 2: {
  return ObjectReaderImplList.d((Collection)value);

            }
    case 3: {
  // Yields null for a top-level type, which has no owner.
  return ((ParameterizedType)value).getOwnerType();

            }
    case 4: {
  return CommonUtils.localeCountry((String)value);

            }
    }

    return ((CdnStrategy)value).getPriority();
}
}
