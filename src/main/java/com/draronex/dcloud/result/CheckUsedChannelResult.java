/*
 * Deserialized web-service result that says whether the client should switch channel, with the
 * target name read from the JSON field ToCountryCode.
 */
package com.draronex.dcloud.result;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.dcloud.models.PadCloudWebServiceResult;

public class CheckUsedChannelResult extends PadCloudWebServiceResult {
    public String getTargetChannelName() {
        return TextUtils.isEmpty(TargetChannelName) ? "" : TargetChannelName;
    }

    /**
     * 是否需要切换通道
     */
    public boolean isNeedChange() {
        // Both the flag and a non-empty target are needed, so a set flag with no target name
        // counts as no switch.
        return NeedChange && !TextUtils.isEmpty(getTargetChannelName());
    }

    public boolean NeedChange;

    @JSONField(name = "ToCountryCode")
    public String TargetChannelName;
}
