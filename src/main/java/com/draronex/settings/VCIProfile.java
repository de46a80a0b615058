/*
 * Holds a list of VCI bin entries and finds them by VCI type or by code. It converts to and from
 * JSON with fastjson: toString writes the whole object, and fromJson reads it back, giving null
 * for empty or malformed text. The list is created lazily, so every lookup handles a null list and
 * returns -1 or null for it.
 */
package com.draronex.settings;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.draronex.dcloud.models.VCIVersionResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class VCIProfile implements Serializable {
    /**
     * Null until the first add or a set; entries keep insertion order, and duplicates are allowed.
     */
    private List<VCIVersionResult.BinsInfo> vciConfigs;

    public static VCIProfile fromJson(String json) {
        try {
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            // fastjson fills vciConfigs from the "vciConfigs" key through the setter.
            return JSON.parseObject(json, VCIProfile.class);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public VCIProfile() {
    }

    public void addVciConfig(VCIVersionResult.BinsInfo binsInfo) {
        if (vciConfigs == null) {
            vciConfigs = new ArrayList<>();
        }

        vciConfigs.add(binsInfo);
    }

    public VCIVersionResult.BinsInfo getBinsInfo(int vciType) {
        if (vciConfigs == null) {
            return null;
        }

        for (VCIVersionResult.BinsInfo item : vciConfigs) {
            // The first entry with a matching type wins, even when later entries share that type.
            if (vciType == item.getVCIType()) {
                return item;
            }
        }

        return null;
    }

    /**
     * Returns -1 when the list is null or no entry has the type.
     */
    public int getVCIStartAddress(int vciType) {
        if (vciConfigs == null) {
            return -1;
        }

        for (VCIVersionResult.BinsInfo item : vciConfigs) {
            if (vciType == item.getVCIType()) {
                return item.getVCIStartAddress();
            }
        }

        return -1;
    }

    public List<VCIVersionResult.BinsInfo> getVciConfigs() {
        return vciConfigs;
    }

    public int indexOfVciConfigs(VCIVersionResult.BinsInfo binsInfo) {
        if (vciConfigs == null) {
            return -1;
        }
        for (int i = 0; i < vciConfigs.size(); i++) {
            VCIVersionResult.BinsInfo item = vciConfigs.get(i);
            // Compares codes with Objects.equals, so two null codes match; the argument itself
            // must not be null.
            if (Objects.equals(item.getCode(), binsInfo.getCode())) {
                return i;
            }
        }
        return -1;
    }

    public void removeVciConfig(int index) {
        if (vciConfigs == null) {
            return;
        }
        // Out-of-range indexes, such as the -1 returned by indexOfVciConfigs, are ignored.
        if (index < 0 || index >= vciConfigs.size()) {
            return;
        }
        vciConfigs.remove(index);
    }

    public void setVciConfigs(List<VCIVersionResult.BinsInfo> vciConfigs) {
        // Stores the caller's list, so later changes to that list are seen here too.
        this.vciConfigs = vciConfigs;
    }

    @Override
    @NonNull
    public String toString() {
        return JSON.toJSONString(this);
    }
}
