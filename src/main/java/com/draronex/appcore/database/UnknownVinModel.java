/*
 * Holds a VIN with its long time, ver string and reg_id.
 */
package com.draronex.appcore.database;

import app.storage.ReportConstants;

public class UnknownVinModel extends ReportConstants {

    public long time;
    public String vin;
    public String ver;

    public int reg_id;
}
