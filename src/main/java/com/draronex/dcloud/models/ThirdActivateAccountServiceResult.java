package com.draronex.dcloud.models;

/**
 * 第三方账户关联
 */
public class ThirdActivateAccountServiceResult extends BooleanServiceResult {
}
