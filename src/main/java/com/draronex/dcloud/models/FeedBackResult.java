package com.draronex.dcloud.models;

/**
 * 客户意见反馈结果
 */
public class FeedBackResult extends BooleanServiceResult {
}
