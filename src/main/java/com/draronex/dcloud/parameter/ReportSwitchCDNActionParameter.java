/*
 * Report of a CDN switch; the device serial and the millisecond timestamp are captured at
 * construction, and Func defaults to 0.
 */
package com.draronex.dcloud.parameter;

import com.draronex.diagnostic.common.DeviceUtils;

import appcontext.AppContextHolder;

public class ReportSwitchCDNActionParameter extends BaseParameter {
    public int Func = 0;
    public String From;
    public String ProductSN = DeviceUtils.getSerialNo(AppContextHolder.getContext());
    public String Remark;
    public long Time = System.currentTimeMillis();
    public String To;
}
