/*
 * Consumer of Method objects that forwards each method, with two captured values, to a reader
 * annotation handler, a writer annotation handler or a BeanUtils helper, chosen by kind.
 */
package com.alibaba.fastjson2.reader;

import com.alibaba.fastjson2.codec.BeanInfo;
import com.alibaba.fastjson2.util.BeanUtils;
import com.alibaba.fastjson2.writer.ObjectWriterBaseModule;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class q_2 implements Consumer {
    // selects which target accept() forwards to
    public final int a;
    /**
     * Holds an Annotation for kinds 0 and 1 and a Method for any other kind; c holds a BeanInfo or
     * an AtomicReference to match.
     */
    public final Object b;
    public final Object c;

    public q_2(Object first, Object second, int kind) {
        this.a = kind;

        this.b = first;
        this.c = second;
    }

    @Override
    public final void accept(Object method) {

        switch (this.a) {
            case 0: {

                ObjectReaderBaseModule.ReaderAnnotationProcessor.d((Annotation) this.b, (BeanInfo) this.c, (Method) method);
                return;
            }


            case 1: {
                ObjectWriterBaseModule.WriterAnnotationProcessor.h((Annotation) this.b, (BeanInfo) this.c, (Method) method);
                return;
            }


        }

        BeanUtils.a((Method) this.b, (AtomicReference) this.c, (Method) method);
    }
}
