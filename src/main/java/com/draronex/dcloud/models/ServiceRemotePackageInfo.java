/*
 * Groups a list of UpdateSoftWithSecurity entries with one download Strategy object.
 */
package com.draronex.dcloud.models;

import com.draronex.diagnostic.fwcom.servicedriver.download.Strategy;

import java.util.List;

public class ServiceRemotePackageInfo {
    public List<UpdateSoftWithSecurity> PSUpdateSoftWithSecurityList;
    public Strategy StrategyInfo;
}
