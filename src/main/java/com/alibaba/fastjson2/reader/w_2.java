/*
 * Consumer whose constructor overload fixes the route: an annotation then field info gives kind 0
 * and the reader handler, while bean info then annotation gives kind 1 and the writer handler.
 */
package com.alibaba.fastjson2.reader;

import com.alibaba.fastjson2.codec.BeanInfo;
import com.alibaba.fastjson2.codec.FieldInfo;
import com.alibaba.fastjson2.writer.ObjectWriterBaseModule;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.function.Consumer;

public final class w_2 implements Consumer {
    // selects which target accept() forwards to
    public final int a;
    /**
     * Holds a FieldInfo for kind 0 and a BeanInfo for kind 1; the swapped parameter order of the
     * two constructors is the only thing that tells them apart.
     */
    public final Object c;
    public final Annotation b;

    public w_2(BeanInfo beanInfo, Annotation annotation) {
        this.a = 1;
        this.c = beanInfo;
        this.b = annotation;
    }

    public w_2(Annotation annotation, FieldInfo fieldInfo) {
        this.a = 0;

        this.b = annotation;
        this.c = fieldInfo;
    }

    @Override
    public final void accept(Object method) {

        switch (this.a) {
            case 0: {

                ObjectReaderBaseModule.ReaderAnnotationProcessor.m(this.b, (FieldInfo) this.c, (Method) method);
                return;
            }
        }

        ObjectWriterBaseModule.WriterAnnotationProcessor.g((BeanInfo) this.c, this.b, (Method) method);
    }
}
