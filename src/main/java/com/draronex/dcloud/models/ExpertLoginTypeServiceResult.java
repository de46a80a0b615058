package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Reply of the expert login type query: data "true" with the type in msg.
 */
public class ExpertLoginTypeServiceResult implements Serializable {
    public int code;
    public String msg;
    public String data;
}
