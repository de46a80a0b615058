/*
 * Record pairing a packid with an idm value and a time string.
 */
package com.draronex.appcore.database;

import app.storage.IdRecord;

public class IDMMappingModel extends IdRecord {

    public String packid;
    public String idm;
    public String time;
}
