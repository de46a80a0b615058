/*
 * Sends each Method it consumes, with a captured annotation and bean info, to a reader annotation
 * handler for kind 0, a BeanUtils helper for kind 1 or a writer annotation handler for other
 * kinds.
 */
package com.alibaba.fastjson2.reader;

import com.alibaba.fastjson2.codec.BeanInfo;
import com.alibaba.fastjson2.util.BeanUtils;
import com.alibaba.fastjson2.writer.ObjectWriterBaseModule;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.function.Consumer;

public final class x_2 implements Consumer {
    // selects which target accept() forwards to
    public final int a;
    public final BeanInfo b;
    public final Annotation c;

    public x_2(Annotation annotation, BeanInfo beanInfo, int kind) {
        this.a = kind;

        this.c = annotation;
        this.b = beanInfo;
    }

    /**
     * Always sets kind 1, so this overload always routes to BeanUtils.c; the other constructor
     * reaches the same branch only when given 1.
     */
    public x_2(BeanInfo beanInfo, Annotation annotation) {
        this.a = 1;
        this.b = beanInfo;
        this.c = annotation;
    }

    @Override
    public final void accept(Object method) {

        switch (this.a) {
            case 0: {

                ObjectReaderBaseModule.ReaderAnnotationProcessor.j(this.c, this.b, (Method) method);
                return;
            }
            case 1: {

                BeanUtils.c(this.b, this.c, (Method) method);
                return;
            }
        }

        ObjectWriterBaseModule.WriterAnnotationProcessor.a(this.c, this.b, (Method) method);
    }
}
