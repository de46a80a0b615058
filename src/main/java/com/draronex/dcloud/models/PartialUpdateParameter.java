package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Asks for the patch that takes a package from originVersion to destVersion.
 */
public class PartialUpdateParameter implements Serializable {
    public String packageCode;
    public String languageCode;
    public String originVersion;
    public String destVersion;
}
