/*
 * Identifies the device for a channel request, filling serial, hardware ID and channel name when
 * constructed.
 */
package com.draronex.dcloud.parameter;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.common.DeviceUtils;

import appcontext.AppContextHolder;

public class UsedChannelBizParameter extends com.draronex.dcloud.models.BaseParameter {

    public String SerialNo;

    public String HwId;

    /**
     * Sent under the key CountryCode.
     */
    @JSONField(name = "CountryCode")
    public String ChannelName;

    public UsedChannelBizParameter() {
        // Delegates with an empty name so the constructor below picks the default channel.
        this("");
    }

    public UsedChannelBizParameter(String ChannelName) {
        this.SerialNo = DeviceUtils.getSerialNo(AppContextHolder.getContext());
        // Device mode 3 sends the device ID; any other mode sends the WLAN MAC address.
        this.HwId = DeviceUtils.getDeviceMode(AppContextHolder.getContext()) == 3
                ? DeviceUtils.getDeviceId(AppContextHolder.getContext())
                : DeviceUtils.getWlanMacAddress();
        // A null or empty argument falls back to DeviceUtils.getChannelInfo().name.
        this.ChannelName = TextUtils.isEmpty(ChannelName) ? DeviceUtils.getChannelInfo().name : ChannelName;
    }

}
