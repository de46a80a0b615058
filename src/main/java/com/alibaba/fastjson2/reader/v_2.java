/*
 * Consumer that hands each Method to either a reader or a writer annotation processor captured at
 * construction, together with two more captured values whose types depend on the kind.
 */
package com.alibaba.fastjson2.reader;

import com.alibaba.fastjson2.codec.BeanInfo;
import com.alibaba.fastjson2.codec.FieldInfo;
import com.alibaba.fastjson2.writer.ObjectWriterBaseModule;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.function.Consumer;

public final class v_2 implements Consumer {
    // selects which target accept() forwards to
    public final int a;
    /**
     * Kind 0 reads b, c and d as ReaderAnnotationProcessor, BeanInfo and Class; any other kind
     * reads them as WriterAnnotationProcessor, Annotation and FieldInfo.
     */
    public final Object b;
    public final Object c;
    public final Object d;

    public v_2(Object owner, Object second, Object third, int kind) {
        this.a = kind;

        this.b = owner;
        this.c = second;
        this.d = third;
    }

    @Override
    public final void accept(Object method) {

        switch (this.a) {
            case 0: {

                ObjectReaderBaseModule.ReaderAnnotationProcessor.k((ObjectReaderBaseModule.ReaderAnnotationProcessor) this.b, (BeanInfo) this.c, (Class) this.d, (Method) method);
                return;
            }
        }

        ObjectWriterBaseModule.WriterAnnotationProcessor.e((ObjectWriterBaseModule.WriterAnnotationProcessor) this.b, (Annotation) this.c, (FieldInfo) this.d, (Method) method);
    }
}
