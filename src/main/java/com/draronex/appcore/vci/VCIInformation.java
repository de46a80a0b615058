/*
 * Plain holder for a VCI's type, name, local file path and its local and VCI firmware versions,
 * with a readable toString.
 */
package com.draronex.appcore.vci;

public class VCIInformation {
    public byte vciType;
    public int localFwVersion;
    public int vciFwVersion;
    public String vciName;
    public String vciLocalFilePath;

    @Override
    public String toString() {
        return "{localFwVersion=" + localFwVersion + ", vciFwVersion=" + vciFwVersion + ", vciType=" + vciType
                + ", vciName='" + vciName + "', vciLocalFilePath='" + vciLocalFilePath + "'}";
    }
}
