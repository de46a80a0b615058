/*
 * Supplier whose kind picks between producing a value from a captured ObjectReaderImplMap and from
 * a captured Class via the message converter helper.
 */
package com.alibaba.fastjson2.reader;

import com.alibaba.fastjson2.support.spring.messaging.converter.MappingFastJsonJSONBMessageConverter;

import java.util.function.Supplier;

public final class p0 implements Supplier {
    // selects which target get() forwards to
    public final int a;
    /**
     * Cast to ObjectReaderImplMap for kind 0 and to Class for any other kind.
     */
    public final Object b;

    public p0(Object source, int kind) {
        this.a = kind;

        this.b = source;
    }

    @Override
    public final Object get() {
        switch (this.a) {
            case 0: {

                return ObjectReaderImplMap.c((ObjectReaderImplMap) this.b);
            }
        }

        return MappingFastJsonJSONBMessageConverter.a((Class) this.b);
    }
}
