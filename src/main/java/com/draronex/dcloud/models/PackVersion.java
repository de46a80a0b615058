package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Installed version of one package, sent in GetUpdateListParameter.PackVersions.
 */
public class PackVersion implements Serializable {
    public String PackageCode;
    public String Version;
}
