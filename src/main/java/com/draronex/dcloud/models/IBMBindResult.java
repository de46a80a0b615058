package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * One IDM to diagnostic package binding.
 */
public class IBMBindResult implements Serializable {
    public String idm;
    public String packid;
}
