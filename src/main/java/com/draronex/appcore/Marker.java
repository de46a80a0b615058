package com.draronex.appcore;

/**
 * 标记接口
 */
public interface Marker{}
