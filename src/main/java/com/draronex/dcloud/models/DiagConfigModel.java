package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * One cloud operation on a diagnostic package: oper_type "delete" or "hide" on soft_code.
 */
public class DiagConfigModel implements Serializable {
    public String soft_code;
    public String oper_type;
}
