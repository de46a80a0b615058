/*
 * Adapts a Consumer of Method objects into a call on one of two static annotation handlers. It
 * forwards the owner, bean info and class captured at construction along with each method.
 */
package com.alibaba.fastjson2.reader;

import com.alibaba.fastjson2.codec.BeanInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.function.Consumer;

public final class a_2 implements Consumer {
    // selects which target accept() forwards to
    public final int a;
    /**
     * Cast to Annotation for kind 0 and to ReaderAnnotationProcessor for any other kind, so a
     * mismatched owner throws ClassCastException at the first accept.
     */
    public final Object d;
    public final BeanInfo b;
    public final Class c;

    public a_2(Object owner, BeanInfo beanInfo, Class type, int kind) {
        this.a = kind;

        this.d = owner;
        this.b = beanInfo;
        this.c = type;
    }

    @Override
    public final void accept(Object method) {

        switch (this.a) {
            case 0: {

                ObjectReaderBaseModule.o((Annotation) this.d, this.b, this.c, (Method) method);
                return;
            }
        }

        ObjectReaderBaseModule.ReaderAnnotationProcessor.g((ObjectReaderBaseModule.ReaderAnnotationProcessor) this.d, this.b, this.c, (Method) method);
    }
}
