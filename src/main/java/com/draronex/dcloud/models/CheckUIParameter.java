package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Device data sent to the UI version check (see UICloudService.checkUI).
 */
public class CheckUIParameter implements Serializable {
    public String sno;
    public String model;
    public String hwid;
    public String osv;
    public String characters;
}
