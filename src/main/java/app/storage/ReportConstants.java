/*
 * Shared string constants: five report category names and two report state names, in a class with
 * no other members.
 */
package app.storage;

import java.io.Serializable;

public class ReportConstants implements Serializable {

    public static final String CATEGORY_DIAGNOSIS = "DIAGNOSIS";
    public static final String CATEGORY_PRESCAN = "PRESCAN";
    public static final String CATEGORY_POSTSCAN = "POSTSCAN";
    public static final String CATEGORY_VIN_SCAN = "VINSCAN";
    public static final String CATEGORY_TPMS = "TPMS";

    public static final String STATE_NORMAL = "NORMAL";
    public static final String STATE_RECOVERY = "RECOVERY";
}
