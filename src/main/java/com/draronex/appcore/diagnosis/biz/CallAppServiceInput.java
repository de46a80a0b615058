/*
 * JSON request shape: the outer type and version pick a handler, and the body holds a subtype and
 * its payload.
 */
package com.draronex.appcore.diagnosis.biz;

/**
 * @description app调用输入参数
 */
public class CallAppServiceInput<T> {

    // 1: Set 2: Get
    public int type;
    public int version;
    public Body<T> body;


    public static class Body<T> {
        public int type;
        public T children;
    }
}
