/*
 * Forwards each Method it consumes, along with two captured values, to a reader annotation handler
 * for kind 0, a BeanUtils helper for kind 1 and a writer annotation handler otherwise.
 */
package com.alibaba.fastjson2.reader;

import com.alibaba.fastjson2.codec.BeanInfo;
import com.alibaba.fastjson2.codec.FieldInfo;
import com.alibaba.fastjson2.util.BeanUtils;
import com.alibaba.fastjson2.writer.ObjectWriterBaseModule;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class u_2 implements Consumer {
    // selects which target accept() forwards to
    public final int a;
    /**
     * An Annotation for kind 0 and the final branch, a Method for kind 1; c is a FieldInfo,
     * AtomicReference or BeanInfo respectively.
     */
    public final Object b;
    public final Object c;

    public u_2(Object first, Object second, int kind) {
        this.a = kind;

        this.b = first;
        this.c = second;
    }

    @Override
    public final void accept(Object method) {

        // Kinds above 1 all land in the writer call.
        switch (this.a) {
            case 0: {

                ObjectReaderBaseModule.ReaderAnnotationProcessor.f((Annotation) this.b, (FieldInfo) this.c, (Method) method);
                return;
            }


            case 1: {

                BeanUtils.d((Method) this.b, (AtomicReference) this.c, (Method) method);
                return;
            }


        }

        ObjectWriterBaseModule.WriterAnnotationProcessor.f((Annotation) this.b, (BeanInfo) this.c, (Method) method);
    }
}
